/*
 * Drives the cash collection report screens against a test database. The list first refuses to
 * create a report. Once orders exist, it shows one balance row for their legal person. A report
 * screen built from the list's create intent then links the received orders, closes them and
 * finishes ready. The saved report is withdrawn and deleted through the list's context actions.
 * The list activity stays in the field c for the whole test so closeList can tear it down. Work
 * the screens finish off the main thread is waited for with Docs.await before each assertion.
 */
package com.brilario.mt.activity.incass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.brilario.android.activity.BasePhotoActivity;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.activity.PreviewActivity;
import com.brilario.mt.controller.HtmlConverter;
import com.brilario.mt.controller.IncassReportsListController;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.IncassOrder;
import com.brilario.mt.entity.IncassOrderToReport;
import com.brilario.mt.entity.IncassReportBalanceItem;
import com.brilario.mt.entity.Retail;

import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cash collection reports: the overview with the balance per legal person; a report is refused
 * without debt or with unsent receipts, else filled, closes the receipts and is stored ready.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class IncassReportsTest {

    /**
     * Must be assigned by the time the test ends, because closeList calls pause on it without a
     * null check.
     */
    private ActivityController<IncassReportsListActivity> c;

    /** The list listens for deletions while resumed; it must not outlive the test. */
    @After
    public void closeList() {
        // The list is left resumed by setup and by each pause().resume() cycle, so it has to be
        // paused before stop and destroy.
        c.pause().stop().destroy();
    }

    @Test
    public void overviewCreateCloseAndContextActions() throws Exception {
        // The database must be open before Docs.retail stores the retail, and the image directory
        // must be set before any screen can take a photo.
        TestDb.open();
        Retail retail = Docs.retail();
        MT.config().setImgDirPath(Files.createTempDirectory("img").toString());
        c = Robolectric.buildActivity(IncassReportsListActivity.class).setup();
        IncassReportsListActivity list = c.get();
        // With no orders at all, the create item only shows the you_must_create_incass_orders
        // alert.
        assertRefused(list, R.string.you_must_create_incass_orders);

        // Both orders belong to the one retail, hence one balance row: order 900 is received with
        // sum 100, and the other (sum 30) still waits to be sent.
        Document sent = Docs.received(Docs.incassOrder(retail, new Date(), STATUS.NEW, 100f), 900);
        Document unsent = Docs.incassOrder(retail, new Date(), STATUS.FOR_SEND, 30f);
        // The pause and resume cycle reloads the list so the two new orders are counted.
        c.pause().resume();
        assertEquals(1, list.balanceListAdapter.getCount());
        // The total is 100 + 30 = 130, so the unsent order is included in it.
        assertEquals(MT.DECIMAL_CURRENCY_FORMAT.format(130f), list.incassWithOverpaymentTotalTV.getText().toString());
        assertTrue(list.potentialIncassSum.getText().toString().contains("1"));
        // A report is still refused while one order is unsent, with the same message as when there
        // are no orders.
        assertRefused(list, R.string.you_must_create_incass_orders);

        // the details page of a legal person
        View row = list.balanceListAdapter.getView(0, null, list.balanceList);
        // The details button on the balance row opens PreviewActivity, passing the legal person's
        // code in the code extra.
        row.findViewById(R.id.incass_details).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(HtmlConverter.incassBalanceDetails(details.getStringExtra("code")).contains("Баланс по инкассации"));

        // Receiving the second order as 901 leaves no unsent order, so the next create click
        // starts the report screen instead of refusing.
        Docs.received(unsent, 901);
        c.pause().resume();
        shadowOf(list).clickMenuItem(R.id.create);
        Intent create = shadowOf(list).getNextStartedActivity();
        assertEquals(IncassReportActivity.class.getName(), create.getComponent().getClassName());

        final IncassReportActivity report = Robolectric.buildActivity(IncassReportActivity.class, create).setup().get();
        // The legal person field gets its click listener only after the screen has loaded its
        // data, so clicking earlier would do nothing.
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return report.legalPerson.hasOnClickListeners();
            }
        });
        report.legalPerson.performClick();
        // Picks the first legal person in the chooser dialog, the only one in this database.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        report.checkNumTextView.setText("PP-3");
        report.checkSumTextView.setText("130");
        // The preview shows the orders that saving would close, in a dialog posted to the main
        // looper, hence the idle below.
        report.previewClosedOrdersButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String closing = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message lists order 900 first, right after the next_docs_will_be_closed heading.
        assertTrue(closing, closing.startsWith(report.getString(R.string.next_docs_will_be_closed) + "\n№ 900 "));
        // Attaches a photo through the same camera flow PhotoTest checks, before the report is
        // saved.
        PhotoTest.takePhoto(report);
        shadowOf(report).clickMenuItem(R.id.ab_save);
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return report.isFinishing();
            }
        });
        // A finished save sets RC_READY as the screen's result.
        assertEquals(BasePhotoActivity.RC_READY, shadowOf(report).getResultCode());
        // There are two link rows, one for each closed order (900 and 901).
        assertEquals(2, MT.pm().query(IncassOrderToReport.class).count().intValue());
        // Order 900 is closed for its whole 100.
        assertEquals(100f, MT.pm().find(IncassOrder.class, sent.getDocumentId()).getClosedSum(), 0f);

        // the list's context actions on the report: withdraw it, then delete the draft
        c.pause().resume();
        // The saved report is the list's only document, so position 0 in the context actions below
        // is this report.
        assertEquals(1, list.docAdapter.getCount());
        final long reportId = list.docAdapter.getDocumentAtPos(0).getDocumentId();
        // cancel_receive puts the report back to status NEW on a background thread, hence the
        // wait.
        select(list, R.id.cancel_receive);
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return MT.pm().find(Document.class, reportId).getStatus() == STATUS.NEW.ordinal();
            }
        });
        // Deleting asks for confirmation, which Docs.yes answers; the report, its order links and
        // its balance item (keyed by the report id) must all be gone.
        select(list, R.id.delete);
        Docs.yes();
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return MT.pm().find(Document.class, reportId) == null
                        && MT.pm().query(IncassOrderToReport.class).count() == 0
                        && MT.pm().find(IncassReportBalanceItem.class, reportId) == null;
            }
        });
        // a report without a balance item (as one made on the device before the list's migration) is passed over
        IncassReportsListController.getInstance().deleteBalanceItem(reportId);
    }

    /**
     * Calls onContextItemSelected with a menu item whose info points at adapter position 0; the
     * target view is null and the id is 0.
     */
    private static void select(IncassReportsListActivity list, int item) {
        list.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
    }

    /**
     * Clicks create, runs the main looper so the alert is shown, and checks both that its message
     * equals the given string and that no activity was started.
     */
    private static void assertRefused(IncassReportsListActivity list, int message) {
        shadowOf(list).clickMenuItem(R.id.create);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }
}
