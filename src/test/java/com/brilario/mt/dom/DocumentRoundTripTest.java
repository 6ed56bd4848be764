/*
 * Each test builds one document type, fills the shared header with fill(), and saves it through
 * saveDocumentSynchronous. It then reloads the stored Document row by id through
 * loadDocumentSynchronous and compares header, lines and type-specific fields. Before each test, a
 * fresh SQLite file gets a one-row uid table, the app config points at it, the persistence manager
 * starts, and the referenced rows are persisted. After each test, MT.deconfigure runs so the next
 * setup starts unconfigured.
 */
package com.brilario.mt.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.brilario.android.activity.ProgressListener;
import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.ProfileController;
import com.brilario.mt.dom.bind.BindCheckList;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.dom.bind.BindItem;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailProfileForm;
import com.brilario.mt.entity.Task;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.Warehouse;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each document type the app makes is saved by MTController as Document.xml and loaded back from
 * it with its lines and values, against a new database holding the retail point, wares and the
 * other rows the documents refer to.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentRoundTripTest {

    /**
     * Set anew by newDatabase before every test and shared with the helpers; the persisted rows
     * they hold are what the documents refer to.
     */
    private Retail retail;
    private Ware ware1, ware2;
    private Warehouse warehouse;
    private CheckList checkList;
    private Task task;

    @Before
    public void newDatabase() throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("roundtrip.sqlite");
        file.getParentFile().mkdirs();
        // Removes any database file a previous test left, so each test starts with no rows.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the uid table is made by hand, with one row; the entity tables are left to
        // initPersistenceManager.
        db.execSQL("create table uid (uid text)");
        db.execSQL("insert into uid values ('test')");
        db.close();
        MT.config().setCurrentDbPath(file.getAbsolutePath());
        MT.initPersistenceManager();
        // Puts a known value in the stored order counter before any document is saved.
        MT.properties().set(MTProperties.ORDER_COUNTER, 16L);

        retail = new Retail();
        retail.setRetailId("R1");
        retail.setName("Corner shop");
        retail.setCity("Springfield");
        retail.setAddress("1 Main St");
        retail.setInn("7701");
        retail.setKpp("7702");
        ware1 = ware("W1", "Tea");
        ware2 = ware("W2", "Sugar");
        warehouse = new Warehouse();
        warehouse.setWarehouseId("WH1");
        warehouse.setName("Main");
        checkList = new CheckList();
        checkList.setCheckListId("CL1");
        checkList.setTitle("Display");
        checkList.setInputType("String");
        // Two items, i1 and i2; checkList() parses these same bytes to build its report values, so
        // both tests see the same items in the same order.
        checkList.setXml("<CheckList inputType=\"String\"><Item id=\"i1\" name=\"Shelf\"/><Item id=\"i2\" name=\"Price tags\"/></CheckList>".getBytes("UTF-8"));
        task = new Task();
        task.setTaskId("T1");
        task.setTitle("Check the shelf");
        LegalPerson lp = new LegalPerson();
        lp.setCode("LP1");
        lp.setName("Trade Ltd");
        RetailProfileForm form = new RetailProfileForm();
        form.setRetailProfileFormId("default");
        // A Select property with two values and default "small", and a Text property; the profile
        // test expects them as a SPINNER field then a TEXT field.
        form.setXml(("<Profile><Property id=\"size\" displayTitle=\"Shop size\" type=\"Select\" defaultValue=\"small\">"
                + "<Value>small</Value><Value>big</Value></Property>"
                + "<Property id=\"owner\" displayTitle=\"Owner\" type=\"Text\"/></Profile>").getBytes("UTF-8"));
        // The legal person and profile form are not kept in fields; they only have to exist as
        // rows for the collection and profile tests.
        for (Object row : new Object[]{retail, ware1, ware2, warehouse, checkList, task, lp, form}) {
            MT.pm().persist(row);
        }
    }

    @After
    public void closeDatabase() {
        MT.deconfigure();
    }

    @Test
    public void order() throws Exception {
        MTOrder order = fill(new MTOrder());
        order.setWarehouse(warehouse);
        order.setDeliveryDate(date("2024-05-08T00:00:00"));
        MTContainerInfo containers = new MTContainerInfo();
        containers.setContainersCount(2);
        containers.setLastContainerFill(0.5f);
        order.setContainerInfo(containers);
        MTCustomAttrValue pay = new MTCustomAttrValue();
        pay.setAttrId("pay");
        pay.setTitle("Payment");
        pay.setValue("2");
        pay.setVisibleValue("Card");
        order.setCustomAttrs(new ArrayList<MTCustomAttrValue>());
        order.getCustomAttrs().add(pay);
        order.getItems().add(line(new MTLine(), ware1, 2.5f, 10f));
        order.getItems().add(line(new MTLine(), ware2, 1f, 3.25f));

        // The returned row is checked for its type and sum before the document is reloaded from
        // the database.
        Document saved = MTController.getInst().saveDocumentSynchronous(order);
        assertEquals(MTDocument.DOCTYPE.ORDER.ordinal(), saved.getDatatype());
        // The sum is quantity times gross price over both lines: 2.5 × 10 + 1 × 3.25 = 25 + 3.25 =
        // 28.25.
        assertEquals(28.25f, saved.getOrderSum(), 0.001f);
        MTOrder back = (MTOrder) load(saved);
        assertHeader(back);
        assertEquals("WH1", back.getWarehouse().getWarehouseId());
        assertEquals(date("2024-05-08T00:00:00"), back.getDeliveryDate());
        // Container count comes back boxed as Integer; the fill fraction must match exactly, with
        // zero tolerance.
        assertEquals(Integer.valueOf(2), back.getContainerInfo().getContainersCount());
        assertEquals(0.5f, back.getContainerInfo().getLastContainerFill(), 0f);
        assertEquals("Card", back.getCustomAttrs().get(0).getVisibleValue());
        assertEquals("2", back.getCustomAttrs().get(0).getValue());
        assertLines(back.getItems().get(0), "W1", 2.5f, 10f);
        assertLines(back.getItems().get(1), "W2", 1f, 3.25f);
    }

    @Test
    public void stock() throws Exception {
        MTStock stock = fill(new MTStock());
        // A stock line carries a quantity with price 0, and the price must still come back as 0.
        stock.getItems().add(line(new MTLine(), ware2, 12f, 0f));
        MTStock back = (MTStock) load(MTController.getInst().saveDocumentSynchronous(stock));
        assertHeader(back);
        assertEquals(1, back.getItems().size());
        assertLines(back.getItems().get(0), "W2", 12f, 0f);
    }

    @Test
    public void returnKeepsItsOrderLinksAndDropsEmptyLines() throws Exception {
        MTReturn ret = fill(new MTReturn());
        ret.setByDocumentNumber("INV-9");
        ret.setByDocumentDate(date("2024-05-01T00:00:00"));
        // Besides ware, quantity and price, a return line keeps the order it came from (id,
        // number, date), the ordered quantity and a delivery date.
        ReturnItem item = line(new ReturnItem(), ware1, 1f, 10f);
        item.setByOrderId(5L);
        item.setByOrderNumber("12");
        item.setByOrderDate(date("2024-04-30T09:00:00"));
        item.setOrderedQuantity(3f);
        item.setDeliveryDate(date("2024-05-02T00:00:00"));
        ret.getItems().add(item);
        // Zero quantity: this line is expected to vanish between save and load.
        ret.getItems().add(line(new ReturnItem(), ware2, 0f, 3f));

        MTReturn back = (MTReturn) load(MTController.getInst().saveDocumentSynchronous(ret));
        assertHeader(back);
        assertEquals("INV-9", back.getByDocumentNumber());
        assertEquals(date("2024-05-01T00:00:00"), back.getByDocumentDate());
        // Of the two lines only the W1 line, quantity 1, comes back; the W2 line had quantity 0.
        assertEquals(1, back.getItems().size());
        ReturnItem b = back.getItems().get(0);
        assertLines(b, "W1", 1f, 10f);
        assertEquals(Long.valueOf(5), b.getByOrderId());
        assertEquals("12", b.getByOrderNumber());
        assertEquals(date("2024-04-30T09:00:00"), b.getByOrderDate());
        assertEquals(3f, b.getOrderedQuantity(), 0f);
        assertEquals(date("2024-05-02T00:00:00"), b.getDeliveryDate());
    }

    @Test
    public void checkList() throws Exception {
        MTCheckReport report = fill(new MTCheckReport());
        report.setCheckList(checkList);
        // The report gets one value per item of the parsed form, in form order, so value 0 is
        // Shelf and value 1 is i2.
        BindCheckList form = (BindCheckList) BindDocument.getXs().fromXML(new String(checkList.getXml(), "UTF-8"));
        for (BindItem item : form.getItems()) {
            CheckValue value = new CheckValue();
            value.setItem(item);
            report.getValues().add(value);
        }
        // Only the second item gets a value; the first stays null and must come back null, not
        // empty.
        report.getValues().get(1).setValue("4");

        MTCheckReport back = (MTCheckReport) load(MTController.getInst().saveDocumentSynchronous(report));
        assertHeader(back);
        assertEquals("CL1", back.getCheckList().getCheckListId());
        assertEquals(2, back.getValues().size());
        assertEquals("Shelf", back.getValues().get(0).getItem().getName());
        assertNull(back.getValues().get(0).getValue());
        assertEquals("i2", back.getValues().get(1).getItem().getId());
        assertEquals("4", back.getValues().get(1).getValue());
    }

    @Test
    public void profileFromTheServersForm() throws Exception {
        // createNewProfile reports through a listener, so a latch makes the test wait up to 10
        // seconds, and failure carries any exception back to the test thread.
        final CountDownLatch ready = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        ProfileController profiles = ProfileController.getInst();
        profiles.createNewProfile("R1", new ProgressListener<Void>() {
            @Override
            public void onEnd(Void result) {
                ready.countDown();
            }

            @Override
            public void onException(Void result, Throwable th) {
                failure[0] = th;
                ready.countDown();
            }
        });
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        assertNull(failure[0]);
        // Both form properties become fields, in form order: size first, owner second.
        assertEquals(2, profiles.getFields().size());
        ProfileController.ProfileField size = profiles.getFields().get(0);
        assertEquals("Shop size", size.getTitle());
        // The form's Select type becomes a SPINNER field, whose value starts at the form's
        // default, "small", with both listed values offered.
        assertEquals(ProfileController.FieldType.SPINNER, size.getType());
        assertEquals("big", size.getSpinnerValues().get(1));
        assertEquals("small", size.getValue());
        assertEquals(ProfileController.FieldType.TEXT, profiles.getFields().get(1).getType());
        profiles.setFieldValue("size", "big");
        profiles.setFieldValue("owner", "J. Smith");

        // The profile document comes from the controller, not from fill(), so the header is not
        // checked; only the retail and the properties are.
        MTProfile back = (MTProfile) load(MTController.getInst().saveDocumentSynchronous(profiles.getDocument()));
        assertEquals("R1", back.getRetail().getRetailId());
        assertEquals("big", back.getProperty("size").getValue());
        assertEquals("Shop size", back.getProperty("size").getDescription());
        // The stored type is the field type name SPINNER, not the form's Select.
        assertEquals("SPINNER", back.getProperty("size").getType());
        assertEquals("J. Smith", back.getProperty("owner").getValue());
    }

    @Test
    public void taskReport() throws Exception {
        MTTaskReport report = fill(new MTTaskReport());
        report.setTask(task);
        report.setCompleted(true);
        // A task report carries its task row and a completed flag, and both must survive the
        // reload.
        MTTaskReport back = (MTTaskReport) load(MTController.getInst().saveDocumentSynchronous(report));
        assertHeader(back);
        assertEquals("Check the shelf", back.getTask().getTitle());
        assertTrue(back.isCompleted());
    }

    @Test
    public void incassOrder() throws Exception {
        MTIncassOrder order = fill(new MTIncassOrder());
        order.setIncassOrderDate(date("2024-05-06T10:15:00"));
        order.setCollectionSum(150.5f);
        order.setLegalPerson(new MTLegalPerson("LP1", "Trade Ltd"));
        order.setAttorney(attorney("A-1"));

        Document saved = MTController.getInst().saveDocumentSynchronous(order);
        // The collection sum, 150.5, is stored as the row's order sum.
        assertEquals(150.5f, saved.getOrderSum(), 0f);
        MTIncassOrder back = (MTIncassOrder) load(saved);
        assertHeader(back);
        assertEquals(Float.valueOf(150.5f), back.getCollectionSum());
        assertEquals("LP1", back.getLegalPerson().getCode());
        assertEquals("Trade Ltd", back.getLegalPerson().getName());
        assertEquals("A-1", back.getAttorney().getAttorneyNum());
        // The attorney's date is the one attorney() sets and must come back unchanged.
        assertEquals(date("2024-04-01T00:00:00"), back.getAttorney().getAttorneyDate());
    }

    @Test
    public void incassReportKeepsTheOrdersItCloses() throws Exception {
        MTIncassReport report = fill(new MTIncassReport());
        // The report itself has no retail, so assertHeader is not called; the retail is checked on
        // the order it closes instead.
        report.setRetail(null);
        report.setCheckNum("PP-3");
        report.setCheckDate(date("2024-05-06T00:00:00"));
        report.setIncassSum(80f);
        report.setLegalPerson(new MTLegalPerson("LP1", "Trade Ltd"));
        report.getIncassOrders().add(incass("900", 80f));
        // Order 901 closes nothing (sum 0), and only order 900 is expected back.
        report.getIncassOrders().add(incass("901", 0f));

        MTIncassReport back = (MTIncassReport) load(MTController.getInst().saveDocumentSynchronous(report));
        assertEquals("PP-3", back.getCheckNum());
        assertEquals(date("2024-05-06T00:00:00"), back.getCheckDate());
        assertEquals(Float.valueOf(80f), back.getIncassSum());
        assertEquals("LP1", back.getLegalPerson().getCode());
        assertEquals(1, back.getIncassOrders().size());
        MTIncassOrder closed = back.getIncassOrders().get(0);
        // The guid "900" set in incass() comes back as the numeric order id 900.
        assertEquals(Long.valueOf(900), closed.getIncassOrderId());
        assertEquals(Float.valueOf(80f), closed.getClosedSum());
        // The closed order keeps its own retail and attorney through the report's reload.
        assertEquals("R1", closed.getRetail().getRetailId());
        assertEquals("A-1", closed.getAttorney().getAttorneyNum());
    }

    /**
     * Sets exactly the header values assertHeader checks; the generic type lets callers keep the
     * concrete document class.
     */
    private <T extends MTDocument> T fill(T doc) throws Exception {
        doc.setRetail(retail);
        doc.setDate(date("2024-05-06T10:15:00"));
        doc.setNumber("17");
        doc.setStatus(MTDocument.STATUS.NEW);
        doc.setNote("after 5 pm");
        return doc;
    }

    private MTDocument load(Document saved) throws Exception {
        // Finds the row by id again, so the values come from the stored data rather than from the
        // object the save returned.
        return MTController.getInst().loadDocumentSynchronous(MT.pm().find(Document.class, saved.getDocumentId()), false);
    }

    private void assertHeader(MTDocument back) throws Exception {
        assertEquals("R1", back.getRetail().getRetailId());
        assertEquals(date("2024-05-06T10:15:00"), back.getDate());
        assertEquals("17", back.getNumber());
        assertEquals(MTDocument.STATUS.NEW, back.getStatus());
        assertEquals("after 5 pm", back.getNote());
    }

    private static void assertLines(MTLine line, String wareId, float quantity, float price) {
        assertEquals(wareId, line.getWare().getWareId());
        assertEquals(quantity, line.getQuantity(), 0.0001f);
        // Quantities and prices are compared with a tolerance of 0.0001.
        assertEquals(price, line.getGrossPrice(), 0.0001f);
    }

    /**
     * Generic, so a ReturnItem passed in comes back typed as ReturnItem for its extra setters.
     */
    private static <L extends MTLine> L line(L line, Ware ware, float quantity, float price) {
        line.setWare(ware);
        line.setQuantity(quantity);
        line.setGrossPrice(price);
        return line;
    }

    /**
     * Wares get no base price here; the bar code is "460" followed by the id.
     */
    private static Ware ware(String id, String name) {
        Ware ware = new Ware();
        ware.setWareId(id);
        ware.setName(name);
        ware.setBarCode("460" + id);
        return ware;
    }

    private static MTIncassAttorney attorney(String num) throws Exception {
        MTIncassAttorney attorney = new MTIncassAttorney();
        attorney.setAttorneyNum(num);
        attorney.setAttorneyDate(date("2024-04-01T00:00:00"));
        return attorney;
    }

    /**
     * Every collection order made here has collection sum 100 and attorney A-1; only the guid and
     * the closed sum differ.
     */
    private MTIncassOrder incass(String guid, float closed) throws Exception {
        MTIncassOrder order = new MTIncassOrder();
        order.setGuid(guid);
        order.setRetail(retail);
        order.setIncassOrderDate(date("2024-05-01T12:00:00"));
        order.setCollectionSum(100f);
        order.setClosedSum(closed);
        order.setAttorney(attorney("A-1"));
        return order;
    }

    private static Date date(String iso) throws Exception {
        // Parses with the controller's own ISO format, so expected dates match what it writes; bad
        // input throws.
        return MTController.ISO_DATETIME_FORMAT.parse(iso);
    }
}
