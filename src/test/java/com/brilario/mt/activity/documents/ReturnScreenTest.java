/*
 * Drives the return screen for retail R1 against one earlier order that setUp saves: number 12,
 * status RECEIVED, three of W1 at 10. The test picks that order from the orders list and sets W1's
 * return quantity through the long-press quick menu. It enters an invoice number and date in the
 * by-document dialog and saves, then decodes the sent RETURN document to check the invoice fields
 * and its single line. The item helper reads the return controller's current document, so it sees
 * whatever the screen's background loading has put there.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.returns.ByDocumentDialog;
import com.brilario.mt.activity.returns.ReturnActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.ReturnItem;
import com.brilario.mt.dom.bind.BindReturn;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.Ware;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A goods return by an earlier order, with the invoice's number and date, saved and sent. */
@RunWith(RobolectricTestRunner.class)
public class ReturnScreenTest {

    /**
     * Document id of the saved earlier order, passed as the row id when the test clicks that
     * order.
     */
    private long orderId;

    @Before
    public void setUp() throws Exception {
        Screens.syncedData();
        MTOrder order = new MTOrder();
        order.setRetail(MT.pm().find(Retail.class, "R1"));
        // The fixed date and time must appear in the order's row text, as the check below expects.
        order.setDate(new GregorianCalendar(2026, Calendar.MARCH, 4, 17, 9).getTime());
        order.setNumber("12");
        order.setStatus(MTDocument.STATUS.RECEIVED);
        order.setItems(new ArrayList<MTLine>());
        MTLine line = new MTLine();
        line.setWare(MT.pm().find(Ware.class, "W1"));
        line.setQuantity(3f);
        line.setGrossPrice(10f);
        order.getItems().add(line);
        // The synchronous save stores the order before the screen starts, and the returned
        // Document supplies the id.
        orderId = MTController.getInst().saveDocumentSynchronous(order).getDocumentId();
    }

    /**
     * Returns the line for the ware only if it is tied to an order (non-null byOrderId), else
     * null. The waits below therefore pass only once the picked order's lines are loaded.
     */
    private static ReturnItem item(String wareId) {
        for (ReturnItem i : ReturnController.getInst().getDocument().getItems()) {
            if (i.getWare().getWareId().equals(wareId) && i.getByOrderId() != null) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void returnByAnEarlierOrderWithTheInvoiceIsSentWithItsLines() throws Exception {
        Intent i = new Intent(MT.getContext(), ReturnActivity.class).putExtra("retailId", "R1").putExtra("canSkip", true);
        final ReturnActivity a = Screens.start(ReturnActivity.class, i);
        // The list, its adapter and its row can appear at different points of the background load,
        // so each is null-checked before counting.
        Screens.await(() -> a.findViewById(R.id.ordersList) != null
                && ((ListView) a.findViewById(R.id.ordersList)).getAdapter() != null
                && ((ListView) a.findViewById(R.id.ordersList)).getAdapter().getCount() == 1);
        ListView orders = (ListView) a.findViewById(R.id.ordersList);
        // The row view is built straight from the adapter so its text can be read without laying
        // out the list.
        String row = ((TextView) orders.getAdapter().getView(0, null, orders).findViewById(R.id.item)).getText().toString();
        // The row shows the order's date as day.month.year and hours:minutes, followed by a comma;
        // on failure the row text is the assertion message.
        assertTrue(row, row.contains(" 04.03.2026 17:09,"));
        // No view is passed; the id argument is the stored order's document id.
        orders.performItemClick(null, 0, orderId);
        Screens.await(() -> item("W1") != null);
        // The ordered quantity is copied from the order's line: 3.
        assertEquals(3f, item("W1").getOrderedQuantity(), 0f);

        // A long press opens the quick quantity menu as an AlertDialog, which the next line
        // clicks.
        a.onLongItemClick(item("W1"));
        // "+2" of the quick menu
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The return quantity becomes 2, below the 3 ordered.
        assertEquals(2f, item("W1").getQuantity(), 0f);

        shadowOf(a).clickMenuItem(R.id.return_date);
        ByDocumentDialog d = (ByDocumentDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.byDocumentNumber)).setText("INV-9");
        ((EditText) d.findViewById(R.id.byDocumentDate)).setText("01.05.2024");
        // Confirming the dialog and idling the looper lets the entered number reach the controller
        // before the save.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("INV-9", ReturnController.getInst().getByDocumentNumber());

        shadowOf(a).clickMenuItem(R.id.doOrder);
        assertTrue(a.isFinishing());
        // Saving finishes the screen with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        Document saved = Screens.readyToSend(MTDocument.DOCTYPE.RETURN.ordinal());
        BindReturn sent = Screens.sent(saved).getfReturn();
        assertEquals("INV-9", sent.getByDocumentNumber());
        // The date typed as day.month.year is sent as year-month-day. Only that prefix is checked,
        // since the rest of the sent value is not fixed by this test.
        assertTrue(sent.getByDocumentDate(), sent.getByDocumentDate().startsWith("2024-05-01"));
        assertEquals(1, sent.getLines().size());
        assertEquals("W1", sent.getLines().get(0).getWareId());
        // The 2f quantity is sent as the text "2", without a decimal part.
        assertEquals("2", sent.getLines().get(0).getQuantity());
    }
}
