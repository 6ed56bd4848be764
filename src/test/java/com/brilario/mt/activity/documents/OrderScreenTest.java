/*
 * Opens OrderActivity for retail R1 and takes orders through the OrderController and the screen's
 * menu. The four tests cover an empty order being refused, an order saved ready to send, a debt
 * alarm that demands a note, skipping with the order saved as NEW, prefix-sharing image keywords,
 * and the line editor with packs followed by the quick menu. The static helpers open, loaded,
 * awaitFinish, alerted and line are shared with other tests in this package. Because they read the
 * screen and the controller's lines, open must come first.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.order.LineActivity;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.ImageKeywords;
import com.brilario.mt.entity.RetailDebt;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WarePack;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Taking an order on the order screen, as from a retail card's workflow. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {

    @Before
    public void setUp() throws Exception {
        Screens.syncedData();
    }

    @After
    public void quiet() throws Exception {
        Screens.quiet();
    }

    /**
     * Every test opens the screen with the same extras: retail R1, the given mode, and both
     * waitingForSave and canSkip set to true.
     */
    static OrderActivity open(OrderActivity.MODE mode) throws Exception {
        Intent i = new Intent(MT.getContext(), OrderActivity.class);
        i.putExtra("retailId", "R1");
        i.putExtra("mode", mode);
        i.putExtra("waitingForSave", true);
        i.putExtra("canSkip", true);
        return loaded(Screens.start(OrderActivity.class, i));
    }

    static OrderActivity loaded(final OrderActivity a) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen counts as loaded once its fragment manager holds at least four
                // fragments.
                return a.getSupportFragmentManager().getFragments().size() >= 4;
            }
        });
        return a;
    }

    static void awaitFinish(final android.app.Activity a) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** Whether an alert with this message has been shown. */
    static boolean alerted(String message) {
        // Only dialogs still showing count. The message goes through String.valueOf, so a null
        // message becomes "null" and can match only that literal text.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    static MTLine line(String wareId) {
        // Returns the first line for the ware and fails with an AssertionError rather than
        // returning null.
        for (MTLine l : OrderController.getInst().getAllItems()) {
            if (l.getWare().getWareId().equals(wareId)) {
                return l;
            }
        }
        throw new AssertionError("no line for " + wareId);
    }

    @Test
    public void emptyOrderIsRefusedAnOrderWithALineIsSavedReadyToSend() throws Exception {
        final OrderActivity a = open(OrderActivity.MODE.ORDER);
        // Saving with no lines is refused with the empty-order alert, and the screen stays open.
        shadowOf(a).clickMenuItem(R.id.save_send);
        assertTrue(alerted(a.getString(R.string.unable_save_empty_order)));

        // The line is added straight through the controller with quantity 2, bypassing the editor.
        OrderController.getInst().manageLine("W1", 2f);
        shadowOf(a).clickMenuItem(R.id.save_send);
        awaitFinish(a);
        assertEquals(OrderActivity.RC_SEND_ORDER, shadowOf(a).getResultCode());
        Document d = Screens.saved(MTDocument.DOCTYPE.ORDER.ordinal());
        assertEquals(MTDocument.STATUS.FOR_SEND.ordinal(), d.getStatus());
        BindDocument sent = Screens.sent(d);
        assertEquals("R1", sent.getOrder().getPoint().getRetailId());
        assertEquals(1, sent.getOrder().getLines().size());
        assertEquals("W1", sent.getOrder().getLines().get(0).getWareId());
        // The bound document carries the quantity as the string "2".
        assertEquals("2", sent.getOrder().getLines().get(0).getQuantity());
    }

    @Test
    public void debtAlarmNeedsANoteAndSkipSavesWithoutSending() throws Exception {
        RetailDebt debt = new RetailDebt();
        debt.setRetail(MT.pm().find(com.brilario.mt.entity.Retail.class, "R1"));
        debt.setDebtSum(100f);
        debt.setAlarm(true);
        MT.pm().persist(debt);
        OrderActivity a = open(OrderActivity.MODE.ORDER);
        // A stored debt with its alarm set produces the warning as soon as the screen opens.
        assertTrue(alerted(a.getString(R.string.debt_warning_message)));
        OrderController.getInst().manageLine("W2", 1f);
        shadowOf(a).clickMenuItem(R.id.save_send);
        // Even with a line added, saving is refused until a debt note is entered, so the activity
        // does not finish.
        assertTrue(alerted(a.getString(R.string.enter_debt_note)));
        assertFalse(a.isFinishing());

        shadowOf(a).clickMenuItem(R.id.skip);
        assertEquals(OrderActivity.RC_SKIP, shadowOf(a).getResultCode());
        // Skip still stores the order, but with status NEW, not FOR_SEND.
        assertEquals(MTDocument.STATUS.NEW.ordinal(), Screens.saved(MTDocument.DOCTYPE.ORDER.ordinal()).getStatus());
    }

    @Test
    public void groupImageKeywordsWhereOnePhraseExtendsAnotherStillLoadTheLines() throws Exception {
        Image image = new Image();
        image.setImageId("I1");
        MT.pm().persist(image);
        // ware-group keywords as a sync stores them: a phrase, then a longer one beginning with it
        for (String phrase : new String[] {"milk", "milk condensed"}) {
            ImageKeywords keywords = new ImageKeywords();
            keywords.setImage(image);
            keywords.setKeywords(phrase);
            MT.pm().persist(keywords);
        }
        open(OrderActivity.MODE.ORDER);
        // Both W1 and W2 lines load despite the overlapping phrases.
        assertEquals(2, OrderController.getInst().getAllItems().size());
    }

    @Test
    public void lineEditorKeypadAndPacksThenQuickMenu() throws Exception {
        // A "Box" pack of 6 becomes W1's first pack.
        WarePack box = new WarePack();
        box.setWarePackId("P6");
        box.setName("Box");
        box.setQuantity(6f);
        MT.pm().persist(box);
        Ware w1 = MT.pm().find(Ware.class, "W1");
        w1.setPack1(box);
        MT.pm().persist(w1);
        OrderActivity a = open(OrderActivity.MODE.ORDER);

        a.onOrderItemClick(line("W1"));
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        LineActivity editor = Robolectric.buildActivity(LineActivity.class, started).setup().get();
        // Idling between steps lets the editor settle before pack position 1 is selected and
        // before the keypad is used. With the box selected, pressing 2 gives 2 × 6 = 12 units.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ((Spinner) editor.findViewById(R.id.warePack)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        editor.findViewById(R.id.num2).performClick();
        editor.findViewById(R.id.save_button).performClick();
        ShadowActivity done = shadowOf(editor);
        assertTrue(editor.isFinishing());
        // The editor's result code and intent are passed back to the order screen, which applies
        // the new quantity to the line.
        shadowOf(a).receiveResult(started, done.getResultCode(), done.getResultIntent());
        assertEquals(12f, line("W1").getQuantity(), 0f);

        a.onOrderLongItemClick(line("W1"));
        // "+1" of the quick menu
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(13f, line("W1").getQuantity(), 0f);
    }
}
