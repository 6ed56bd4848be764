/*
 * Holds a sync open against a local HTTPS server and cancels it from SyncActivity. The handler
 * answers the channels request with an empty list. Any other request counts down asked and then
 * blocks until release or for 20 seconds, so the test knows a sync request is in flight. After the
 * cancel click, the screen must be finishing and exactly one LogEntry must appear. The controller
 * must then report no sync, and the entry's status must be 2.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.entity.LogEntry;
import com.sun.net.httpserver.HttpsServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cancel on the sync screen stops a sync waiting for the server, and the sync is logged. */
@RunWith(RobolectricTestRunner.class)
public class SyncCancelTest {

    @Test
    public void cancelStopsARunningSync() throws Exception {
        Enrolled.open();
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        HttpsServer server = Enrolled.server(exchange -> {
            // The channels lookup is answered at once, so only the sync request itself is held.
            if (exchange.getRequestURI().getPath().endsWith("/channels")) {
                byte[] none = "<list/>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, none.length);
                exchange.getResponseBody().write(none);
                exchange.close();
                return;
            }
            asked.countDown();
            try {
                // Blocks the server thread handling this exchange and keeps the client waiting.
                // The finally block counts release down, so the handler returns even when an
                // assertion fails.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Once released, the reply is 500 with no body (length -1), which comes after the
            // client has already cancelled.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        try {
            SyncActivity.start(RuntimeEnvironment.getApplication(), 2, false, false);
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            SyncActivity a = Robolectric.buildActivity(SyncActivity.class, start).setup().get();
            assertTrue(asked.await(20, TimeUnit.SECONDS));
            assertTrue(MTController.getInst().isSyncStarted());
            a.findViewById(R.id.cancel_button).performClick();
            assertTrue(a.isFinishing());
            // The log is polled rather than checked at once, because the cancelled sync is wrapped
            // up off the test thread.
            MessagesTest.waitFor(() -> MT.pm().query(LogEntry.class).count() == 1);
            assertFalse(MTController.getInst().isSyncStarted());
            assertEquals("logged as cancelled", 2, ((LogEntry) MT.pm().query(LogEntry.class).iterate().next()).getStatus());
        } finally {
            // Counted down before stopping the server, so the blocked handler is freed in every
            // outcome.
            release.countDown();
            server.stop(0);
        }
    }
}
