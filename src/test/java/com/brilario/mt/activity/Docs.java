package com.brilario.mt.activity;

import com.brilario.mt.MT;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTIncassAttorney;
import com.brilario.mt.dom.MTIncassOrder;
import com.brilario.mt.dom.MTLegalPerson;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCategory;

import java.util.Date;

/** Test documents made and stored through the app's controller, as its editors store them. */
public final class Docs {

    private Docs() {
    }

    /** A retail point R1 of category C1 and a legal person LP1, stored. */
    public static Retail retail() throws Exception {
        RetailCategory category = new RetailCategory();
        category.setRetailCategoryId("C1");
        category.setName("Shops");
        MT.pm().persist(category);
        Retail retail = new Retail();
        retail.setRetailId("R1");
        retail.setName("Corner shop");
        retail.setCategory(category);
        MT.pm().persist(retail);
        LegalPerson lp = new LegalPerson();
        lp.setCode("LP1");
        lp.setName("Trade Ltd");
        MT.pm().persist(lp);
        return retail;
    }

    public static Document order(Retail retail, Date date, MTDocument.STATUS status) throws Exception {
        return save(new MTOrder(), retail, date, status);
    }

    public static Document incassOrder(Retail retail, Date date, MTDocument.STATUS status, float sum) throws Exception {
        MTIncassOrder order = new MTIncassOrder();
        order.setIncassOrderDate(date);
        order.setCollectionSum(sum);
        order.setLegalPerson(new MTLegalPerson("LP1", "Trade Ltd"));
        MTIncassAttorney attorney = new MTIncassAttorney();
        attorney.setAttorneyNum("A-1");
        attorney.setAttorneyDate(date);
        order.setAttorney(attorney);
        return save(order, retail, date, status);
    }

    public static Document save(MTDocument doc, Retail retail, Date date, MTDocument.STATUS status) throws Exception {
        doc.setRetail(retail);
        doc.setDate(date);
        doc.setNumber("1");
        doc.setStatus(status);
        return MTController.getInst().saveDocumentSynchronous(doc);
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();

    /**
     * A screen started and resumed; closeScreens() ends it, so that listeners it registers with the
     * controller (while resumed) do not outlive the test.
     */
    public static <A extends android.app.Activity> A screen(Class<A> type, android.content.Intent intent) {
        org.robolectric.android.controller.ActivityController<A> c = org.robolectric.Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    public static void closeScreens() {
        for (org.robolectric.android.controller.ActivityController<?> c : screens) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended
            }
        }
        screens.clear();
    }

    /** The screen's fragment of the given class. */
    public static <F> F fragment(android.support.v4.app.FragmentActivity screen, Class<F> type) {
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (!condition.call()) throw new AssertionError("timed out");
    }

    /** Presses "yes" in the last dialog shown. */
    public static void yes() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The stored document as the server has taken it: status RECEIVED under the server's id. */
    public static Document received(Document d, long guid) throws Exception {
        d = MT.pm().find(Document.class, d.getDocumentId());
        d.setStatus(MTDocument.STATUS.RECEIVED.ordinal());
        d.setGuid(guid);
        MT.pm().persist(d);
        // as the sync marks it: a cash receipt's row gets the server's id too
        com.brilario.mt.entity.IncassOrder order = MT.pm().find(com.brilario.mt.entity.IncassOrder.class, d.getDocumentId());
        if (order != null) {
            order.setGuid(guid);
            MT.pm().persist(order);
        }
        return d;
    }
}
