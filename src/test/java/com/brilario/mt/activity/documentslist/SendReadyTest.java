/*
 * Runs the documents list against a BackOffice server started locally and checks that documents
 * reach it through SyncActivity. Before each test the server is started, the test database opened,
 * and the client's host, ports and certificate pointed at that server; afterwards screens are
 * closed and the server stopped. sync starts SyncActivity from an intent and idles the main looper
 * until an MTListener hears onSyncComplete. The second test chains a send, a cancel with resend,
 * and a full sync that brings back the server's journal.
 */
package com.brilario.mt.activity.documentslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.R;
import com.brilario.mt.activity.DocumentJournalActivity;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.IncassOrder;
import com.brilario.mt.entity.InboxJournalEntry;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.sync.SecureHttpClient;
import com.brilario.stub.BackOffice;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Documents of the list reach the stand-in back office through SyncActivity in send-only mode. */
@RunWith(RobolectricTestRunner.class)
public class SendReadyTest {

    private BackOffice server;
    private Retail retail;

    @Before
    public void enrol() throws Exception {
        server = BackOffice.start(new File("stubs/data"), 0, 0);
        TestDb.open();
        SecureHttpClient.deconfigure();
        MT.properties().setHost("127.0.0.1");
        // The ports are read back from the running server, not fixed in advance.
        MT.properties().setHttpsPort(Integer.toString(server.httpsPort()));
        MT.properties().setSecurePort(Integer.toString(server.authPort()));
        SecureHttpClient.loadCertificateByToken("demo");
        retail = Docs.retail();
    }

    @After
    public void stop() {
        Docs.closeScreens();
        server.stop();
    }

    @Test
    public void readyDocumentsReachTheServer() throws Exception {
        // Two FOR_SEND documents should go out; the NEW draft should stay local.
        Document order = Docs.order(retail, new Date(), STATUS.FOR_SEND);
        Document receipt = Docs.incassOrder(retail, new Date(), STATUS.FOR_SEND, 40f);
        Document draft = Docs.order(retail, new Date(), STATUS.NEW);

        DocumentsListActivity list = Docs.screen(DocumentsListActivity.class, null);
        // The send item does not sync by itself: it starts SyncActivity with MODE_UPDATE_SERVER,
        // and sync then runs that intent.
        shadowOf(list).clickMenuItem(R.id.send_orders);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(MTController.MODE_UPDATE_SERVER, send.getIntExtra("syncMode", -1));
        sync(send);
        for (Document d : new Document[]{order, receipt}) {
            Document back = MT.pm().find(Document.class, d.getDocumentId());
            // Each sent document ends up RECEIVED and holding a guid.
            assertEquals(STATUS.RECEIVED.ordinal(), back.getStatus());
            assertNotNull(back.getGuid());
        }
        // The receipt's guid must agree between its Document row and its IncassOrder row of the
        // same id.
        assertEquals(MT.pm().find(Document.class, receipt.getDocumentId()).getGuid(),
                MT.pm().find(IncassOrder.class, receipt.getDocumentId()).getGuid());
        assertEquals(STATUS.NEW.ordinal(), MT.pm().find(Document.class, draft.getDocumentId()).getStatus());
    }

    /** A received order cancelled from the list is sent cancelled; the server's journal of it comes with the next sync. */
    @Test
    public void cancelledOrderIsSentCancelledAndJournalled() throws Exception {
        final Document order = Docs.order(retail, new Date(), STATUS.FOR_SEND);
        // The first send gives the order a guid, kept to compare against the guid after the cancel
        // is resent.
        sync(new Intent(MT.getContext(), SyncActivity.class).putExtra("syncMode", MTController.MODE_UPDATE_SERVER));
        final long firstGuid = MT.pm().find(Document.class, order.getDocumentId()).getGuid();

        final DocumentsListActivity list = Docs.screen(DocumentsListActivity.class, null);
        select(list, R.id.cancel_document);
        Docs.yes();
        // Confirming the cancel starts SyncActivity on its own; the test waits for that intent and
        // runs it.
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(list).peekNextStartedActivity() != null;
            }
        });
        sync(shadowOf(list).getNextStartedActivity());
        Document back = MT.pm().find(Document.class, order.getDocumentId());
        assertTrue(back.isCancelled());
        assertEquals(STATUS.RECEIVED.ordinal(), back.getStatus());
        // The cancelled resend carries a guid different from the first one.
        assertNotEquals(firstGuid, back.getGuid().longValue());
        // Fetches the document from the server's DOC URL by the new guid; kept is also the failure
        // message, so a failing run shows the server's body.
        String kept = EntityUtils.toString(SecureHttpClient.execute(new HttpGet(
                MT.properties().url(MTProperties.DestinationURL.DOC) + "?id=" + back.getGuid())).getEntity(), "UTF-8");
        assertTrue(kept, kept.contains("cancelled=\"true\""));

        // MODE_SYNC_ALL also receives, which is how the server's journal entry for the
        // cancellation arrives.
        sync(new Intent(MT.getContext(), SyncActivity.class).putExtra("syncMode", MTController.MODE_SYNC_ALL));
        select(list, R.id.journal);
        Intent journal = shadowOf(list).getNextStartedActivity();
        ListView rows = Robolectric.buildActivity(DocumentJournalActivity.class, journal).setup().get().getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // Exactly one entry, carrying the server's cancellation notice as its description.
        assertEquals("Отмена документа получена", ((InboxJournalEntry) rows.getAdapter().getItem(0)).getDescription());
    }

    private static void select(DocumentsListActivity list, int item) {
        // Delivers pending work so the list shows its rows before position 0 is targeted.
        shadowOf(Looper.getMainLooper()).idle();
        list.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
    }

    /** Runs the sync screen as started by the intent, until the sync completes. */
    private static void sync(Intent intent) throws Exception {
        // Fails early if the intent is for another screen.
        assertEquals(SyncActivity.class.getName(), intent.getComponent().getClassName());
        // Counted down once by the listener when the controller reports the sync complete.
        final CountDownLatch done = new CountDownLatch(1);
        MTListener listener = new MTListener() {
            @Override
            public void onSyncComplete() {
                done.countDown();
            }
        };
        // Registered before the screen starts, so a fast sync cannot finish unheard.
        MTController.getInst().addListener(listener);
        Docs.screen(SyncActivity.class, intent);
        // Up to 600 waits of 100 ms, about 60 seconds in total; between waits the main looper is
        // idled so work posted to it can run.
        for (int i = 0; i < 600 && !done.await(100, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removed so it does not stay registered on the shared controller across syncs and tests.
        MTController.getInst().removeListener(listener);
        // 0 means the sync completed; 1 means the roughly 60 seconds ran out.
        assertEquals(0, done.getCount());
        // A last idle lets work posted at completion finish before the caller reads stored state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
