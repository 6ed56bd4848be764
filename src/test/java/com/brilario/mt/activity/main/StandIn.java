package com.brilario.mt.activity.main;

import static org.junit.Assert.assertTrue;

import com.brilario.mt.MT;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.sync.SecureHttpClient;
import com.brilario.stub.BackOffice;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The stand-in back office on free ports, and a new database enrolled with it by the demo token. */
final class StandIn {

    private StandIn() {
    }

    static BackOffice start(File data) throws Exception {
        Enrolled.forgetScreens();
        TestDb.open();
        SecureHttpClient.deconfigure();
        BackOffice b = BackOffice.start(data, 0, 0);
        MT.properties().setHost("127.0.0.1");
        // The host and both ports are set before loadCertificateByToken, so that call is made with
        // this run's server address.
        MT.properties().setHttpsPort(Integer.toString(b.httpsPort()));
        MT.properties().setSecurePort(Integer.toString(b.authPort()));
        SecureHttpClient.loadCertificateByToken("demo");
        assertTrue(MT.isReady());
        return b;
    }

    /**
     * Uses the shared data directory. UpdateTest passes a copy instead, so it can change files
     * without touching this one.
     */
    static BackOffice start() throws Exception {
        return start(new File("stubs/data"));
    }

    /** Runs a sync of the mode through the controller and waits for its end. */
    static void sync(int mode) throws Exception {
        // One count is released by either completion or error, so a failed sync still ends the
        // wait. The assertion below only checks that the wait did not time out within 60 seconds,
        // not that the sync succeeded.
        final CountDownLatch end = new CountDownLatch(1);
        MTListener l = new MTListener() {
            @Override
            public void onSyncComplete() {
                end.countDown();
            }

            @Override
            public void onSyncError(Throwable e) {
                end.countDown();
            }
        };
        MTController.getInst().addListener(l);
        try {
            MTController.getInst().sync(mode);
            assertTrue(end.await(60, TimeUnit.SECONDS));
        } finally {
            // The listener is removed even when the wait fails, so later syncs in the same run are
            // not reported to a spent latch.
            MTController.getInst().removeListener(l);
        }
        // isSyncStarted may still be true after the callback. This waits until the controller
        // reports no sync, so a following sync is not started over a running one.
        MessagesTest.waitFor(() -> !MTController.getInst().isSyncStarted());
    }
}
