/*
 * Drives SyncActivity against a local HTTPS server whose replies each test chooses, and reads the
 * alert dialog the sync ends with. One test replies 401, 402 and 403 in turn through the status
 * field and expects the certificate, payment and certificate messages. The other tests answer the
 * channels request with an empty list. For the sync call, they either refuse it with 403 three
 * runs in a row, drop the connection, or return a final SyncMsg of version 1.9. The first two
 * expect R.string.sync_error_msg and the last expects the completed message. Every run waits until
 * MTController reports no sync before the next one begins.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.brilario.core.xsync.core.Init;
import com.brilario.core.xsync.core.SyncMsg;
import com.brilario.core.xsync.core.SyncType;
import com.brilario.core.xsync.core.XSyncSerializerFacade;
import com.brilario.mt.R;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.sync.XSyncClientImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A server refusing the sync with 401, 402 or 403 gets the message of each. */
@RunWith(RobolectricTestRunner.class)
public class SyncRefusedTest {

    /**
     * Written by the test thread between runs and read by the server's handler thread, hence
     * volatile, so each request sees the current run's code.
     */
    private volatile int status;

    @Test
    public void eachRefusalHasItsMessage() throws Exception {
        Enrolled.open();
        HttpsServer server = Enrolled.server(exchange -> {
            // Every request, the channels lookup included, gets the current code with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        try {
            int[] codes = {401, 402, 403};
            // Messages pair with codes by index: 401 and 403 share the certificate message, and
            // 402 has its own.
            int[] messages = {R.string.can_not_connect_with_certificate, R.string.can_not_connect_payment_required,
                    R.string.can_not_connect_with_certificate};
            for (int i = 0; i < codes.length; i++) {
                status = codes[i];
                // Reset so that the dialog awaited below belongs to this run and not to the
                // previous one.
                ShadowAlertDialog.reset();
                SyncActivity.start(RuntimeEnvironment.getApplication(), 2, false, false);
                Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                SyncActivity a = Robolectric.buildActivity(SyncActivity.class, start).setup().get();
                MessagesTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
                AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(a.getString(messages[i]), ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
                // Waits for the sync to end before the next code is set, so a late request from
                // this run cannot receive the next run's code.
                MessagesTest.waitFor(() -> !MTController.getInst().isSyncStarted());
            }
        } finally {
            server.stop(0);
        }
    }

    // a refused sync call leaves no connection taken: the third refusal in a row is still reported
    @Test
    public void repeatedSyncRefusalsAreEachReported() throws Exception {
        Enrolled.open();
        HttpsServer server = Enrolled.server(exchange -> {
            // answerChannels deals with the channels request, and only other requests get 403.
            if (!answerChannels(exchange)) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
            }
        });
        try {
            for (int i = 0; i < 3; i++) {
                // Each of the three runs on the same server must show R.string.sync_error_msg, not
                // only the first run.
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_error_msg), syncMessage());
            }
        } finally {
            server.stop(0);
        }
    }

    // the server drops the connection of the sync call without a reply: the sync ends with its error
    @Test
    public void droppedSyncCallIsReported() throws Exception {
        Enrolled.open();
        HttpsServer server = Enrolled.server(exchange -> {
            if (!answerChannels(exchange)) {
                // Closing without sendResponseHeaders gives the client no status line at all.
                exchange.close();
            }
        });
        try {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_error_msg), syncMessage());
        } finally {
            server.stop(0);
        }
    }

    // a server of an older protocol, 1.9 to the client's 1.10, does not find the client outdated
    @Test
    public void olderServerVersionSyncs() throws Exception {
        Enrolled.open();
        HttpsServer server = Enrolled.server(exchange -> {
            if (!answerChannels(exchange)) {
                // The reply echoes the request's Content-Type. The message is formatted with the
                // WBXML flag set only when that type equals XSyncClientImpl.CONTENT_TYPE_WBXML.
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                SyncMsg answer = new SyncMsg();
                answer.setVersion("1.9");
                answer.setMsgId(1);
                answer.setInit(new Init());
                // A final message whose Init is SLOW_UPDATE_CLIENT with zero expected objects
                // leaves the client nothing more to receive in this sync.
                answer.getInit().setSyncType(SyncType.SLOW_UPDATE_CLIENT);
                answer.getInit().setExpectedObjectsNumber(0);
                answer.setFinalMsg(true);
                byte[] body = new XSyncSerializerFacade(null).format(answer, XSyncClientImpl.CONTENT_TYPE_WBXML.equals(type));
                exchange.getResponseHeaders().add("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        try {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_status_sync_completed), syncMessage());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns true only after it has answered the channels path, so callers send their own reply
     * for every other path. The empty list is sent with its exact byte length.
     */
    private static boolean answerChannels(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/channels")) {
            return false;
        }
        byte[] none = "<list/>".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, none.length);
        exchange.getResponseBody().write(none);
        exchange.close();
        return true;
    }

    /** Starts a sync on the sync screen and gives the text of the dialog it ends with. */
    private static String syncMessage() throws Exception {
        ShadowAlertDialog.reset();
        SyncActivity.start(RuntimeEnvironment.getApplication(), 2, false, false);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(SyncActivity.class, start).setup();
        // Waits first for a dialog and then for the sync to end, so the text is read from the
        // latest dialog once the sync is over.
        MessagesTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        MessagesTest.waitFor(() -> !MTController.getInst().isSyncStarted());
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
