/*
 * Two order-screen tests on the data from Screens.syncedData. The first saves a sort rule matching
 * W2 and checks that the stock audit lists that ware first. It then switches the sort to groups
 * and name through the ware_sort dialog, checks that the choice is stored in config, counts four
 * of W1 and checks the saved STOCK document's first line. The second saves an order and opens it
 * with newFromGiven. The controller should then hold a document with no id but with the copied
 * line, and saving it should add a second Document row.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.Rule;
import com.brilario.mt.controller.StockController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.Ware;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order screen in stock mode, and a new order made from a previous one. */
@RunWith(RobolectricTestRunner.class)
public class StockAuditAndReorderTest {

    @Before
    public void setUp() throws Exception {
        Screens.syncedData();
    }

    @Test
    public void stockAuditListsInTheChosenSortOrderAndIsSentWithItsLines() throws Exception {
        SortRule rule = new SortRule();
        rule.setSortRuleId("S1");
        rule.setName("Promo");
        // The rule's equality on ware.wareId with W2 makes W2 its only match among the two wares.
        rule.setRuleAsJson(new Rule().name("Promo").displayColor("#FF0000").equal("ware.wareId", "W2").toJson().getBytes("UTF-8"));
        MTController.getInst().saveRule(rule);
        OrderActivity a = OrderScreenTest.open(OrderActivity.MODE.STOCK);
        OrderListsTest.awaitListed(a, "W2");
        a.onChange(null, false);
        // the rule's ware first
        OrderListsTest.awaitListed(a, "W2", "W1");
        shadowOf(a).clickMenuItem(R.id.ware_sort);
        // by groups and name
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Sorted by group, W1 in Drinks comes before W2 in Food.
        OrderListsTest.awaitListed(a, "W1", "W2");
        // The chosen dialog item's index, 1, is stored as the text "1" under wareSortOrder.
        assertEquals("1", MT.config().getValue("wareSortOrder"));

        StockController.getInst().manageLine("W1", 4f);
        shadowOf(a).clickMenuItem(R.id.save_send);
        OrderScreenTest.awaitFinish(a);
        Document d = Screens.saved(MTDocument.DOCTYPE.STOCK.ordinal());
        // The document found by saved must already be FOR_SEND.
        assertEquals(MTDocument.STATUS.FOR_SEND.ordinal(), d.getStatus());
        BindDocument sent = Screens.sent(d);
        assertEquals("W1", sent.getStock().getLines().get(0).getWareId());
        // The 4f counted is sent as "4".
        assertEquals("4", sent.getStock().getLines().get(0).getQuantity());
    }

    @Test
    public void newFromGivenCopiesTheLinesIntoANewOrder() throws Exception {
        MTOrder given = new MTOrder();
        given.setRetail(MT.pm().find(Retail.class, "R1"));
        given.setDate(new Date());
        given.setNumber("5");
        given.setStatus(MTDocument.STATUS.RECEIVED);
        given.setItems(new ArrayList<MTLine>());
        MTLine line = new MTLine();
        line.setWare(MT.pm().find(Ware.class, "W2"));
        line.setQuantity(3f);
        line.setGrossPrice(3f);
        given.getItems().add(line);
        // The order is stored synchronously so its Document exists before the screen opens it by
        // docId.
        Document old = MTController.getInst().saveDocumentSynchronous(given);

        Intent i = new Intent(MT.getContext(), OrderActivity.class);
        i.putExtra("docId", old.getDocumentId());
        i.putExtra("mode", OrderActivity.MODE.ORDER);
        i.putExtra("newFromGiven", true);
        OrderActivity a = OrderScreenTest.loaded(Screens.start(OrderActivity.class, i));
        // A null id shows the screen holds a new document, not the stored one.
        assertNull(((MTDocument) OrderController.getInst().getDocument()).getDocumentId());
        // The quantity 3 is copied from the given order's line.
        assertEquals(3f, OrderScreenTest.line("W2").getQuantity(), 0f);
        shadowOf(a).clickMenuItem(R.id.save_send);
        // Two rows mean the copy was saved as a new document beside the original, not over it.
        Screens.await(() -> MT.pm().query(Document.class).count() == 2);
    }
}
