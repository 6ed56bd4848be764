package com.brilario.mt.controller;

import static org.junit.Assert.assertEquals;

import com.brilario.mt.MT;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.entity.DiscountMatrix;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCategory;
import com.brilario.mt.entity.Ware;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A discount matrix's rule prices the order lines of the wares it covers for the retails it names. */
@RunWith(RobolectricTestRunner.class)
public class DiscountRuleTest {

    @Before
    public void setUp() throws Exception {
        TestDb.open();
        RetailCategory category = new RetailCategory();
        category.setRetailCategoryId("C1");
        category.setName("Shops");
        category.setPriceMultiplier(1.5f);
        MT.pm().persist(category);
        Retail retail = new Retail();
        retail.setRetailId("R1");
        retail.setName("Corner shop");
        retail.setCategory(category);
        MT.pm().persist(retail);
        ware("W1", 200f);
        ware("W2", 10f);
        ware("W3", 10f);
        // W1 only, of higher priority: wins over the bigger discount below
        matrix("D1", 15f, new Rule().priority(1).equal("retail.retailId", "R1").equal("ware.wareId", "W1"));
        // every ware but W3 for the retail's category
        matrix("D2", 50f, new Rule().equal("category.retailCategoryId", "C1").in("ware.wareId",
                new HashSet<String>(Arrays.asList("W1", "W2"))));
    }

    private static void ware(String id, float basePrice) throws Exception {
        Ware w = new Ware();
        w.setWareId(id);
        w.setName("Ware " + id);
        w.setBasePrice(basePrice);
        w.setBarCode("460" + id);
        MT.pm().persist(w);
    }

    private static void matrix(String id, float discount, Rule rule) throws Exception {
        DiscountMatrix m = new DiscountMatrix();
        m.setDiscountMatrixId(id);
        m.setDiscount(discount);
        m.setRuleAsJson(rule.toJson().getBytes("UTF-8"));
        MTController.getInst().saveDiscountMatrix(m);
    }

    @Test
    public void matchingRuleOfHighestPriorityPricesTheLine() throws Exception {
        TestDb.Done<Void> done = new TestDb.Done<Void>();
        OrderController.getInst().newDocument("R1", done);
        done.await();
        assertEquals(170f, line("W1").getGrossPrice(), 0.001f);
        assertEquals(5f, line("W2").getGrossPrice(), 0.001f);
        // no rule covers W3: base price times the category's multiplier
        assertEquals(15f, line("W3").getGrossPrice(), 0.001f);
    }

    // a filter naming one ware by its id and bar code, as FilterItem(ware, false) makes it, covers that ware
    @Test
    public void wareFilterCoversItsWare() throws Exception {
        Rule rule = new Rule().equal("retail.retailId", "R1").addWareGroup(new Rule.FilterItem(MT.pm().find(Ware.class, "W3"), false));
        rule.setDefaultExcludeWares(true);
        matrix("D3", 20f, rule);
        TestDb.Done<Void> done = new TestDb.Done<Void>();
        OrderController.getInst().newDocument("R1", done);
        done.await();
        assertEquals(8f, line("W3").getGrossPrice(), 0.001f);
    }

    private static MTLine line(String wareId) {
        for (MTLine l : OrderController.getInst().getAllItems()) {
            if (l.getWare().getWareId().equals(wareId)) {
                return l;
            }
        }
        throw new AssertionError("no line for " + wareId);
    }
}
