/*
 * Checks two dialogs on the way from the main menu to SyncActivity, against a BackOffice started
 * by StandIn after one sync has already run in setUp. The first test saves an order through
 * IncassOrderController so that it is FOR_SEND. It then enters sync with a plain click on
 * main_menu_4, answers yes to the send-orders question, and expects a second log entry with the
 * document RECEIVED. The second test long-presses the same item, answers yes to the slow-sync
 * question, and expects a third entry with slow sync 1 and status 1. ShadowAlertDialog is reset
 * around each step, so answerYes sees only that step's dialog.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.controller.IncassOrderController;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.LogEntry;
import com.brilario.stub.BackOffice;

import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu's sync asks to send waiting documents first; its long press asks for a full sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncQuestionsTest {

    /**
     * Each test gets a new server, started in setUp and stopped in tearDown.
     */
    private BackOffice b;

    @Before
    public void setUp() throws Exception {
        b = StandIn.start();
        // This sync leaves one LogEntry, which is why the tests wait for counts of 2 and 3.
        StandIn.sync(2);
    }

    @After
    public void tearDown() {
        b.stop();
    }

    @Test
    public void waitingDocumentsAreSentFirstWhenAgreed() throws Exception {
        // saveLocation is turned off before the order is created. The order is then given a sum of
        // 100 and saved with true, which must leave it FOR_SEND.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("saveLocation", false).commit();
        IncassOrderController c = IncassOrderController.getInstance();
        TestDb.Done<Void> created = new TestDb.Done<Void>();
        c.newDocument("R1", created);
        // newDocument and save report through a Done callback, so each one is awaited before the
        // next controller call.
        created.await();
        c.setCollectionSum(100f);
        TestDb.Done<Void> saved = new TestDb.Done<Void>();
        c.save(true, saved);
        saved.await();
        long id = c.getDocument().getDocumentId();
        assertEquals(MTDocument.STATUS.FOR_SEND.ordinal(), MT.pm().find(Document.class, id).getStatus());

        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, fromMenu(false)).setup().get();
        answerYes(sync.getString(R.string.do_you_want_send_orders));
        // A count of 2 means answering yes ran one sync beyond the one in setUp, and the status
        // RECEIVED shows the order went out in that sync.
        MessagesTest.waitFor(() -> MT.pm().query(LogEntry.class).count() == 2);
        assertEquals(MTDocument.STATUS.RECEIVED.ordinal(), MT.pm().find(Document.class, id).getStatus());
    }

    @Test
    public void longPressRunsAFullSync() throws Exception {
        // A second ordinary sync runs first, so the newest entry has slow sync 0 before the long
        // press adds a third entry with slow sync 1.
        StandIn.sync(2);
        assertEquals(0, newestLog().getSlowSync());
        Robolectric.buildActivity(SyncActivity.class, fromMenu(true)).setup();
        MessagesTest.waitFor(() -> MT.pm().query(LogEntry.class).count() == 3);
        assertEquals(1, newestLog().getSlowSync());
        assertEquals(1, newestLog().getStatus());
    }

    /** Chooses sync in the main menu (a long press answered yes) and gives the sync screen's intent. */
    private Intent fromMenu(boolean longPress) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after the menu screen is built, so the dialog found later comes from the click
        // and not from setup.
        ShadowAlertDialog.reset();
        if (longPress) {
            main.findViewById(R.id.mainMenuLayout).findViewWithTag("main_menu_4").performLongClick();
            answerYes(main.getString(R.string.start_slow_sync_question));
        } else {
            main.findViewById(R.id.mainMenuLayout).findViewWithTag("main_menu_4").performClick();
        }
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), start.getComponent().getClassName());
        // Cleared again, so the sync screen's dialogs are not confused with the menu's question.
        ShadowAlertDialog.reset();
        return start;
    }

    private static void answerYes(String question) throws Exception {
        // Waits until a dialog exists, checks its message and presses the positive button. It then
        // idles the main looper so the work the click posted runs before the caller goes on.
        MessagesTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LogEntry newestLog() {
        // Ordered by dtStart descending, so the first item returned is the newest entry.
        Iterator<?> i = MT.pm().query(LogEntry.class).setOrderBy("dtStart desc").iterate();
        return (LogEntry) i.next();
    }
}
