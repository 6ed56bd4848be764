/*
 * Checks how DocFilterFragment narrows the document list of DocumentsListActivity. The first test
 * stores an order from today, an order from 40 days ago and a receipt from today. It filters by
 * type, then by period, then clears the type, checking the adapter count after each step; the
 * period survives the type reset, so the filters combine. The second test checks that "today"
 * starts exactly at local midnight.
 */
package com.brilario.mt.activity.documentslist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.brilario.mt.R;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Retail;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The document list of the main menu, narrowed by the filter tab's type and period. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsListTest {

    @After
    public void closeScreens() {
        Docs.closeScreens();
    }

    @Test
    public void filtersByTypeAndPeriod() throws Exception {
        TestDb.open();
        Retail retail = Docs.retail();
        Docs.order(retail, new Date(), MTDocument.STATUS.NEW);
        // 40 days in ms is 40 × 24 × 3600 × 1000 = 3,456,000,000, beyond int range; the L suffix
        // makes the arithmetic long.
        Docs.order(retail, new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000), MTDocument.STATUS.NEW);
        Docs.incassOrder(retail, new Date(), MTDocument.STATUS.NEW, 10f);

        DocumentsListActivity screen = Docs.screen(DocumentsListActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, screen.listAdapter.getCount());

        // the type list: row 0 is "all", row n the type of ordinal n-1
        DocFilterFragment filter = Docs.fragment(screen, DocFilterFragment.class);
        // ORDER's ordinal plus one picks the order type, leaving the two orders.
        filter.typesList.performItemClick(null, MTDocument.DOCTYPE.ORDER.ordinal() + 1, 0);
        assertEquals(2, screen.listAdapter.getCount());

        // the period dialog lists R.array.period_array; "today" drops last month's order
        TextView period = (TextView) filter.getView().findViewById(R.id.period);
        period.performClick();
        // Item 1 of the period dialog is today; the idle lets the list refresh before counting.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.listAdapter.getCount());
        assertEquals("документы за сегодня", period.getText().toString());

        // Row 0 clears the type but keeps today, so today's order and the receipt remain: 2.
        filter.typesList.performItemClick(null, 0, 0);
        assertEquals(2, screen.listAdapter.getCount());
    }

    /** "Today" starts at midnight: a document of 00:00:00.000 is listed whatever the time now. */
    @Test
    public void todayIncludesMidnight() throws Exception {
        TestDb.open();
        // Current local date with hour, minute, second and millisecond all zeroed, which gives
        // midnight in the default time zone.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Docs.order(Docs.retail(), midnight.getTime(), MTDocument.STATUS.NEW);

        DocumentsListActivity screen = Docs.screen(DocumentsListActivity.class, null);
        DocFilterFragment filter = Docs.fragment(screen, DocFilterFragment.class);
        filter.getView().findViewById(R.id.period).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The midnight order must be the single row; a period starting after midnight, or
        // excluding that instant, would list none.
        assertEquals(1, screen.listAdapter.getCount());
    }
}
