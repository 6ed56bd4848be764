/*
 * Checks the documents list's context actions on stored documents by calling onContextItemSelected
 * with a menu item that carries only a list position. Five documents with descending dates fix the
 * positions. The test then runs ready, cancel_receive, cancel_document, showOnMap and delete in
 * that order, and later steps depend on state left by earlier ones, up to the final row count.
 * select idles the main looper before each action. assertStatus and Docs.await poll stored state
 * until the action's effect shows.
 */
package com.brilario.mt.activity.documentslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.dom.MTReturn;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.IncassOrderToReport;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailDebt;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The list's context actions: ready (refused for a debtor's order without a note), withdraw, cancel after receipt, delete a draft, show on the map. */
@RunWith(RobolectricTestRunner.class)
public class DocumentActionsTest {

    @After
    public void closeScreens() {
        Docs.closeScreens();
    }

    /**
     * Set once the list is open; select sends every action to this screen.
     */
    private DocumentsListActivity screen;

    @Test
    public void contextActions() throws Exception {
        TestDb.open();
        Retail retail = Docs.retail();
        // One hour back, each further document one second older, so newest-first positions are
        // draft 0, queued 1, received 2, closedReceipt 3, located 4.
        long t = System.currentTimeMillis() - 3600000L;
        // positions: newest first
        final Document draft = Docs.order(retail, new Date(t), STATUS.NEW);
        final Document queued = Docs.order(retail, new Date(t - 1000), STATUS.FOR_SEND);
        // The second argument is the guid that IncassOrderToReport refers to: 601 below links
        // closedReceipt to collection report 1.
        final Document received = Docs.received(Docs.save(new MTReturn(), retail, new Date(t - 2000), STATUS.NEW), 600);
        final Document closedReceipt = Docs.received(Docs.incassOrder(retail, new Date(t - 3000), STATUS.NEW, 5f), 601);
        // This link marks receipt 601 as closed by report 1, which is why its cancel is refused
        // later.
        IncassOrderToReport closing = new IncassOrderToReport();
        closing.setOrderGuid(601L);
        closing.setIncassReportId(1L);
        MT.pm().persist(closing);
        // Re-read by id so the coordinates go on the stored entity; the map step builds its URI
        // from them.
        Document located = MT.pm().find(Document.class, Docs.order(retail, new Date(t - 4000), STATUS.NEW).getDocumentId());
        located.setLatitude(55.75f);
        located.setLongitude(37.62f);
        located.setLocationProvider("gps");
        MT.pm().persist(located);

        screen = Docs.screen(DocumentsListActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();

        // an order of a retail point in debt needs a note before it is ready
        RetailDebt debt = new RetailDebt();
        debt.setRetailId("R1");
        debt.setRetail(retail);
        debt.setDebtSum(10f);
        debt.setAlarm(true);
        MT.pm().persist(debt);
        select(R.id.ready, 0);
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(screen.getString(R.string.debt_warning_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the warning the draft is still NEW; only after the debt row is deleted does the
        // second ready move it to FOR_SEND.
        assertEquals(STATUS.NEW.ordinal(), MT.pm().find(Document.class, draft.getDocumentId()).getStatus());
        MT.pm().delete(debt);
        select(R.id.ready, 0);
        assertStatus(draft, STATUS.FOR_SEND);
        // cancel_receive on position 1 sends the queued FOR_SEND order back to NEW.
        select(R.id.cancel_receive, 1);
        assertStatus(queued, STATUS.NEW);

        // Cancelling the received return needs a yes; it is then flagged cancelled, set back to
        // FOR_SEND, and SyncActivity is started.
        select(R.id.cancel_document, 2);
        Docs.yes();
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return MT.pm().find(Document.class, received.getDocumentId()).isCancelled();
            }
        });
        assertStatus(received, STATUS.FOR_SEND);
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(screen).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(SyncActivity.class.getName());
            }
        });
        // Consumes the SyncActivity intent so the map step reads its own intent and not this one.
        shadowOf(screen).getNextStartedActivity();

        // a cash receipt already closed by a collection report is not cancelled
        select(R.id.cancel_document, 3);
        Docs.yes();
        // Idling lets the refusal dialog appear before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Документ не может быть отменен, так как он уже закрыт отчетом об инкассации",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!MT.pm().find(Document.class, closedReceipt.getDocumentId()).isCancelled());

        select(R.id.showOnMap, 4);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Latitude comes first and is repeated as the query: 55.75,37.62 in both places.
        assertEquals("geo:55.75,37.62?q=55.75,37.62", map.getData().toString());

        // Position 4 is still the located NEW order; after a yes it is deleted and five rows
        // become four.
        select(R.id.delete, 4);
        Docs.yes();
        final long id = located.getDocumentId();
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return MT.pm().find(Document.class, id) == null;
            }
        });
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter reloads after the deletion, so its count is polled rather than read
                // once.
                return screen.listAdapter.getCount() == 4;
            }
        });
    }

    private void select(int item, final int position) {
        // Delivers pending work from the previous action before the next one reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the position in the menu info is meaningful; the target view is null and the id 0.
        RoboMenuItem menuItem = new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
        screen.onContextItemSelected(menuItem);
    }

    /**
     * Polls until the stored status equals the expected enum's ordinal, the form in which Document
     * holds its status.
     */
    private static void assertStatus(final Document d, final STATUS status) throws Exception {
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return MT.pm().find(Document.class, d.getDocumentId()).getStatus() == status.ordinal();
            }
        });
    }
}
