package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.entity.Document;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Taking an order on the order screen, as from a retail card's workflow. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {

    @Before
    public void setUp() throws Exception {
        Screens.syncedData();
    }

    private static OrderActivity open(OrderActivity.MODE mode) throws Exception {
        Intent i = new Intent(MT.getContext(), OrderActivity.class);
        i.putExtra("retailId", "R1");
        i.putExtra("mode", mode);
        i.putExtra("waitingForSave", true);
        i.putExtra("canSkip", true);
        final OrderActivity a = Screens.start(OrderActivity.class, i);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OrderController.getInst().isInitialized() && a.getSupportFragmentManager().getFragments().size() >= 4;
            }
        });
        return a;
    }

    @Test
    public void emptyOrderIsRefusedAnOrderWithALineIsSavedReadyToSend() throws Exception {
        final OrderActivity a = open(OrderActivity.MODE.ORDER);
        shadowOf(a).clickMenuItem(R.id.save_send);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(a.getString(R.string.unable_save_empty_order)));

        OrderController.getInst().manageLine("W1", 2f);
        shadowOf(a).clickMenuItem(R.id.save_send);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertEquals(OrderActivity.RC_SEND_ORDER, shadowOf(a).getResultCode());
        Document d = Screens.saved(MTDocument.DOCTYPE.ORDER.ordinal());
        assertEquals(MTDocument.STATUS.FOR_SEND.ordinal(), d.getStatus());
        BindDocument sent = Screens.sent(d);
        assertEquals("R1", sent.getOrder().getPoint().getRetailId());
        assertEquals("W1", sent.getOrder().getLines().get(0).getWareId());
        assertEquals("2.0", sent.getOrder().getLines().get(0).getQuantity());
        assertEquals(1, sent.getOrder().getLines().size());
    }
}
