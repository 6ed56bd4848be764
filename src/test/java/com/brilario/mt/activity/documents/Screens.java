package com.brilario.mt.activity.documents;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.brilario.mt.MT;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCategory;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.Warehouse;

import java.util.concurrent.Callable;

/** Data a sync would leave for the document screens, and bounded waits for their background work. */
final class Screens {

    private Screens() {
    }

    /** A new database with retail R1, wares W1 (group Drinks/Tea) and W2 (Food), warehouse WH1. */
    static void syncedData() throws Exception {
        TestDb.open();
        // no location is awaited before a document is sent
        PreferenceManager.getDefaultSharedPreferences(MT.getContext()).edit().putBoolean("saveLocation", false).commit();
        // the photo folder the service sets on start
        java.io.File img = java.nio.file.Files.createTempDirectory("mt-img").toFile();
        MT.config().setImgDirPath(img.getAbsolutePath());
        RetailCategory category = new RetailCategory();
        category.setRetailCategoryId("C1");
        category.setName("Shops");
        category.setPriceMultiplier(1f);
        MT.pm().persist(category);
        Retail retail = new Retail();
        retail.setCategory(category);
        retail.setRetailId("R1");
        retail.setName("Corner shop");
        MT.pm().persist(retail);
        MT.pm().persist(ware("W1", "Tea", "Drinks", 10f));
        MT.pm().persist(ware("W2", "Sugar", "Food", 3f));
        Warehouse wh = new Warehouse();
        wh.setWarehouseId("WH1");
        wh.setName("Main");
        MT.pm().persist(wh);
    }

    static Ware ware(String id, String name, String group, float price) {
        Ware w = new Ware();
        w.setWareId(id);
        w.setName(name);
        w.setGroup1(group);
        w.setBasePrice(price);
        return w;
    }

    /**
     * Starts a document screen as a device would: its first layout comes before the background
     * load ends (the load waits for the database, held here until the window has been laid out).
     */
    static <A extends android.app.Activity> A start(Class<A> cls, android.content.Intent intent) throws Exception {
        MT.db().beginTransaction();
        A a;
        try {
            a = org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        } finally {
            MT.db().endTransaction();
        }
        return a;
    }

    /** Waits until no controller task runs, so that none outlives the test's database. */
    static void quiet() throws Exception {
        java.lang.reflect.Field f = com.brilario.mt.controller.MTController.class.getDeclaredField("threadPool");
        f.setAccessible(true);
        final java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) f.get(com.brilario.mt.controller.MTController.getInst());
        await(() -> pool.getActiveCount() == 0);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The one saved document of the given type, once the background save has stored it. */
    static Document saved(final int datatype) throws Exception {
        final Document[] found = new Document[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Object d : MT.pm().query(Document.class).list()) {
                    if (((Document) d).getDatatype() == datatype && ((Document) d).getXml() != null) {
                        found[0] = (Document) d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The document of the given type once a save has made it ready to send. */
    static Document readyToSend(final int datatype) throws Exception {
        final Document d = saved(datatype);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MT.pm().find(Document.class, d.getDocumentId()).getStatus()
                        == com.brilario.mt.dom.MTDocument.STATUS.FOR_SEND.ordinal();
            }
        });
        return MT.pm().find(Document.class, d.getDocumentId());
    }

    /** The Document XML that MTController sends for a stored document. */
    static BindDocument sent(Document d) throws Exception {
        return (BindDocument) BindDocument.getXs().fromXML(new String(d.getXml(), "UTF-8"));
    }
}
