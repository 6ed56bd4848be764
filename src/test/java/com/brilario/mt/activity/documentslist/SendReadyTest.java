package com.brilario.mt.activity.documentslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.IncassOrder;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.sync.SecureHttpClient;
import com.brilario.stub.BackOffice;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Send" on the document list runs the sync in send-only mode: ready documents reach the stand-in and turn received. */
@RunWith(RobolectricTestRunner.class)
public class SendReadyTest {

    private BackOffice server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void readyDocumentsReachTheServer() throws Exception {
        server = BackOffice.start(new File("stubs/data"), 0, 0);
        TestDb.open();
        SecureHttpClient.deconfigure();
        MT.properties().setHost("127.0.0.1");
        MT.properties().setHttpsPort(Integer.toString(server.httpsPort()));
        MT.properties().setSecurePort(Integer.toString(server.authPort()));
        SecureHttpClient.loadCertificateByToken("demo");
        Retail retail = Docs.retail();
        Document order = Docs.order(retail, new Date(), STATUS.FOR_SEND);
        Document receipt = Docs.incassOrder(retail, new Date(), STATUS.FOR_SEND, 40f);
        Document draft = Docs.order(retail, new Date(), STATUS.NEW);

        DocumentsListActivity list = Robolectric.buildActivity(DocumentsListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.send_orders);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(MTController.MODE_UPDATE_SERVER, send.getIntExtra("syncMode", -1));

        final CountDownLatch done = new CountDownLatch(1);
        MTController.getInst().addListener(new MTListener() {
            @Override
            public void onSyncComplete() {
                done.countDown();
            }
        });
        Robolectric.buildActivity(SyncActivity.class, send).setup();
        for (int i = 0; i < 600 && !done.await(100, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getCount() == 0);
        for (Document d : new Document[]{order, receipt}) {
            Document back = MT.pm().find(Document.class, d.getDocumentId());
            assertEquals(STATUS.RECEIVED.ordinal(), back.getStatus());
            assertNotNull(back.getGuid());
        }
        assertEquals(MT.pm().find(Document.class, receipt.getDocumentId()).getGuid(),
                MT.pm().find(IncassOrder.class, receipt.getDocumentId()).getGuid());
        assertEquals(STATUS.NEW.ordinal(), MT.pm().find(Document.class, draft.getDocumentId()).getStatus());
    }
}
