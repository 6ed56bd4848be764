/*
 * Builds a new database for every listed entity class through PersistenceManager, fills it with a
 * few rows through persist and the builder helpers at the bottom, and runs the app's SQL against
 * it. setUp deletes the file, creates an empty database, configures the manager and adds one
 * category and three retails. Each test adds what its queries need and reads results through rows,
 * which turns every row into strings so results compare as plain lists, or as sets through set
 * when order is free. tearDown deconfigures the manager so the next test configures it again.
 */
package com.brilario.android.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilario.mt.entity.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The persistence layer builds the tables of MT's entity list on a new database, and the SQL that
 * the jobs run (copied from their sources) finds its tables and columns there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EntitySchemaTest {

    // The list MT.initPersistenceManager configures.
    static final Class[] ENTITIES = {Distributor.class, RetailCategory.class, RetailForProfile.class,
            SalesAgent.class, Retail.class, RetailProfileForm.class, CheckList.class, Document.class,
            RetailCheckList.class, WarePack.class, Ware.class, WareMatrix.class, DocumentAttachment.class,
            SalesAgentPlan.class, Property.class, RssChannel.class, LogEntry.class, SortRule.class,
            CheckListByRetailCategory.class, RssKnownMessageHash.class, RetailDebt.class, OrderLine.class,
            Image.class, ImageKeywords.class, SortRuleRef.class, Task.class, RetailTask.class,
            InboxJournalEntry.class, InboxEntry.class, Warehouse.class, WareStock.class,
            SalesAgentWarehouse.class, HardMatrix.class, HardMatrixRef.class, IncassOrder.class,
            IncassOrderToReport.class, IncassReportBalanceItem.class, LegalPerson.class,
            DiscountMatrix.class, DiscountMatrixRef.class};

    // Stand-ins for document status and type ordinals, which the queries take as parameters.
    static final int FOR_SEND = 1, RECEIVED = 2, ORDER = 0, INCASSORD = 6, INCASSRPT = 7;

    File file;
    PersistenceManager pm;
    RetailCategory cat;
    /**
     * Created and persisted in setUp, then used by the helpers as owners and as the category.
     */
    Retail alpha, beta, gamma;

    @Before
    public void setUp() {
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "entities.sqlite");
        // Deleting the file first means each test starts with no tables and no rows from an
        // earlier run.
        file.delete();
        // An empty database file exists before configure runs, so configure has to create every
        // table itself.
        SQLiteDatabase.openOrCreateDatabase(file, null).close();
        PersistenceManager.configure(RuntimeEnvironment.getApplication(), file.getPath(), ENTITIES);
        pm = PersistenceManager.getInst();
        cat = new RetailCategory();
        cat.setRetailCategoryId("C1");
        cat.setName("Shops");
        pm.persist(cat);
        // Ids run against name order: sorted by name the list is Alpha, Beta, Gamma, but sorted by
        // id Beta (R1) comes first, so queries that sort by name can be told apart from id order.
        alpha = retail("R2", "Alpha");
        beta = retail("R1", "Beta");
        gamma = retail("R3", "Gamma");
    }

    @After
    public void tearDown() {
        PersistenceManager.deconfigure(null);
    }

    @Test
    public void everyEntityHasItsTableAndReopeningKeepsThem() {
        for (Class c : ENTITIES) {
            PersistenceManager.Metadata md = pm.classMetadata.get(c.getName());
            List<String> cols = flat(rows(new String[]{"name"}, "PRAGMA table_info(" + md.getTableName() + ")"));
            assertTrue(c.getSimpleName() + " " + cols, cols.containsAll(Arrays.asList(md.getColumns())));
        }
        // The next start finds every table, column and index in place.
        PersistenceManager.deconfigure(null);
        // Configuring the same file again must keep the rows persisted in setUp, which the three
        // names read back show.
        PersistenceManager.configure(RuntimeEnvironment.getApplication(), file.getPath(), ENTITIES);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), flat(rows("select name from Retail order by name")));
    }

    @Test
    public void retailListWithDebtsAndPlan() {
        RetailDebt debt = new RetailDebt();
        debt.setRetailId("R2");
        debt.setRetail(alpha);
        debt.setDebtSum(10.5f);
        debt.setAlarm(true);
        pm.persist(debt);
        plan(beta, "2024-03-15");
        plan(alpha, "2024-03-15");
        plan(gamma, "2024-03-16");
        document(beta, 100L, new Date(1000), RECEIVED, ORDER);
        document(beta, null, new Date(2000), FOR_SEND, ORDER);
        document(gamma, null, new Date(3000), FOR_SEND, INCASSRPT);

        // MTController.retailList: debts without their retails, keyed by the debt's retailId.
        MappingOptions mop = new MappingOptions();
        mop.setLazyManyToOne(false);
        Session session = pm.openSession();
        Cursor c = PersistenceManager.db().rawQuery(new ObjectsFilter<RetailDebt>(RetailDebt.class).buildAll(false), null);
        c.moveToFirst();
        RetailDebt d = session.bind(RetailDebt.class, c, mop);
        c.close();
        assertEquals("R2", d.getRetailId());
        assertNull(d.getRetail());
        assertTrue(d.getAlarm());
        // find looks the debt up by its key "R2", and the float sum comes back unchanged.
        assertEquals(10.5f, pm.find(RetailDebt.class, "R2").getDebtSum(), 0f);

        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"),
                flat(rows(new String[]{"name"}, new ObjectsFilter<Retail>(Retail.class).setOrderBy("name").buildAll(false))));
        // Only beta and alpha are planned for the first date, so gamma drops out; ordering by name
        // puts Alpha (R2) before Beta (R1).
        c = PersistenceManager.db().rawQuery("select r.* from SalesAgentPlan rbd, Retail r where rbd.retailId=r.retailId and rbd.visitDateStr=? order by r.name", new String[]{
                "2024-03-15"});
        List<Retail> planned = new ArrayList<Retail>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            planned.add(pm.bind(Retail.class, c));
        c.close();
        assertEquals("R2", planned.get(0).getRetailId());
        assertEquals("R1", planned.get(1).getRetailId());
        // Binding a retail also loads its category, whose name is Shops.
        assertEquals("Shops", planned.get(1).getCategory().getName());
        assertEquals(2, planned.size());

        // Gamma's only document has the INCASSRPT type and is filtered out; beta's two documents
        // give its two statuses, RECEIVED 2 and FOR_SEND 1, read back as text.
        assertEquals(set(Arrays.asList("R1", "1"), Arrays.asList("R1", "2")),
                set(rows("select distinct retailId,status from Document where datatype<>?", String.valueOf(INCASSRPT))));
    }

    @Test
    public void wareListWithStockAndMatrix() {
        WarePack pack = new WarePack();
        pack.setWarePackId("P1");
        pack.setQuantity(12);
        pm.persist(pack);
        Ware w1 = ware("W1", pack), w2 = ware("W2", null), w3 = ware("W3", null);
        matrix(beta, null, w1, 11f);
        matrix(null, cat, w2, 22f);
        matrix(gamma, null, w3, 33f);
        Warehouse main = warehouse("WH1"), other = warehouse("WH2");
        stock(main, w1, 5f);
        stock(main, w2, 0f);
        stock(other, w1, 7f);
        Document old = document(beta, 1L, new Date(1000), RECEIVED, ORDER);
        Document last = document(beta, 2L, new Date(2000), RECEIVED, ORDER);
        Document unsent = document(beta, null, new Date(3000), FOR_SEND, ORDER);
        line(old, beta, w1, 1f);
        line(last, beta, w1, 3f);
        line(unsent, beta, w2, 9f);

        // ListDocumentController.priceForRetail / priceForCategory / prevOrderMap / distributorStockMap
        String[] price = {"wareMatrixId", "wareId", "grossPrice", "netPrice", "nds"};
        // Only beta, R1, has a retail price row: W1 at 11. subList(1, 3) keeps the wareId and
        // grossPrice of the first row, and the float prints as "11.0".
        assertEquals(Arrays.asList("W1", "11.0"), flat(rows(price, "select * from MatrixWare wm where wm.retailId=?", "R1")).subList(1, 3));
        // The category row gives W2 at 22 for C1.
        assertEquals(Arrays.asList("W2", "22.0"), flat(rows(price, "select * from MatrixWare wm where wm.categoryId=?", "C1")).subList(1, 3));
        // The inner query takes, for each ware, the latest date among lines whose document is
        // RECEIVED: W1 gets 2000 from last, while W2's only line belongs to the unsent document
        // and is dropped. Joining back on that date picks quantity 3 rather than old's 1, and the
        // date comes back as its milliseconds.
        assertEquals(Arrays.asList(Arrays.asList("W1", "3.0", "2000")), rows(
                "select ol.wareId,ol.quantity,ol.date from OrderLine ol," +
                        "      (select sq.wareId as wareId,max(sq.date) as date" +
                        "       from OrderLine sq, Document doc" +
                        "       where sq.retailId=? and sq.documentId=doc.documentId and doc.status=?" +
                        "       group by sq.wareId ) c" +
                        " where ol.retailId=? and ol.wareId=c.wareId and ol.date=c.date",
                "R1", String.valueOf(RECEIVED), "R1"));
        // Only WH1's stock is read, so W1's 7 in WH2 is left out; the zero quantity still counts
        // as a row.
        assertEquals(set(Arrays.asList("W1", "5.0"), Arrays.asList("W2", "0.0")),
                set(rows("select wareId,quantity from " + WareStock.class.getSimpleName() + " where warehouseId=?", "WH1")));
        assertEquals("P1", pm.find(Ware.class, "W1").getPack1().getWarePackId());

        // MTController.saveHardMatrix / findHardMatrix: rules for the retail, its category or all.
        hardMatrix("H1", 1, "R1");
        hardMatrix("H2", 2, "C1");
        hardMatrix("H3", 1, "R3");
        hardMatrix("H4", 0, null);
        String[] forBeta = {"R1", "C1"};
        String sql = "select sr.* from HardMatrix sr where sr.hardMatrixId in " +
                "   (select r.hardMatrixId " +
                "    from HardMatrixRef r " +
                "    where (r.objectId=? and r.type=1) or (r.objectId=? and r.type=2) or (r.objectId is null and r.type=0)) ";
        // For beta, R1 and C1: H1 matches as a retail rule, H2 as a category rule and H4 as a rule
        // for all; H3 names R3 and is left out.
        assertEquals(set(Arrays.asList("H1"), Arrays.asList("H2"), Arrays.asList("H4")), set(rows(new String[]{"hardMatrixId"}, sql, forBeta)));
        // SQLite binds the named :id parameter to the first argument, so H1's reference row goes;
        // its HardMatrix row stays, but the subquery no longer reaches it.
        PersistenceManager.db().execSQL("delete from HardMatrixRef where hardMatrixId=:id", new String[]{"H1"});
        assertEquals(set(Arrays.asList("H2"), Arrays.asList("H4")), set(rows(new String[]{"hardMatrixId"}, sql, forBeta)));
    }

    @Test
    public void documentListWithInboxStatus() {
        Document sent = document(beta, 100L, new Date(2000), RECEIVED, ORDER);
        document(beta, null, new Date(3000), FOR_SEND, ORDER);
        // Dated 500, before the period from 1000 to 5000 used below, so the list shows only the
        // documents dated 3000 and 2000, newest first: the unsent one has no guid and so no inbox
        // status, while the sent one gets icon 2 and its colour.
        document(beta, 101L, new Date(500), RECEIVED, ORDER);
        inbox(100L, "ORDER", 2, "#FF0000");
        inbox(200L, "ORDER", 1, null);
        // STOCK is one of the three types the last part of the download query accepts.
        inbox(300L, "STOCK", null, null);
        journal(200L, 5000);
        // The later of inbox 200's two journal entries. With max() in HAVING, SQLite takes the
        // other columns of the group from the row holding the maximum, so the download query
        // reports 6000.
        journal(200L, 6000);
        // Inbox 300 gets no journal entry, so its max(ije.datetime) is null and HAVING drops it;
        // 100 has a local document and fails d.guid is null, leaving only 200.
        journal(100L, 4000);

        // documentslist.DocListFragment with a type and a period.
        assertEquals(Arrays.asList(Arrays.asList(null, null), Arrays.asList("2", "#FF0000")), rows(new String[]{"statusIcon", "statusTextColor"},
                "select d.*,ie.statusIcon, ie.statusTextColor from Document d left join InboxEntry ie"
                + " on d.guid=ie.documentId where d.datatype=? and d.date>=? and d.date<? order by date desc", "0", "1000", "5000"));
        // The extra inbox columns in the joined row do not stop bind from reading the document
        // with guid 100.
        Cursor c = PersistenceManager.db().rawQuery("select d.*,ie.statusIcon, ie.statusTextColor from Document d left join InboxEntry ie"
                + " on d.guid=ie.documentId where d.guid=?", new String[]{"100"});
        c.moveToFirst();
        assertEquals(sent.getDocumentId(), pm.bind(Document.class, c).getDocumentId());
        c.close();

        // MTController.downloadDocuments: inbox documents not held locally that have a journal.
        assertEquals(Arrays.asList(Arrays.asList("200", null, "6000", "ORDER")), rows(
                "select ie.documentId, d.guid, ije.datetime,  ie.docType from InboxEntry ie left join Document d " +
                "on ie.documentId=d.guid left join InboxJournalEntry ije on ie.documentId=ije.documentId where d.guid is null and ie.docType=? " +
                "group by ie.documentId having max(ije.datetime) union all " +
                "select ie.documentId, d.guid, ije.datetime, ie.docType from InboxEntry ie left join Document d " +
                "on ie.documentId=d.guid left join InboxJournalEntry ije on ie.documentId=ije.documentId where d.guid is null and ie.docType=? " +
                "group by ie.documentId having max(ije.datetime) union all " +
                "select ie.documentId, d.guid, ije.datetime,  ie.docType from InboxEntry ie left join Document d " +
                "on ie.documentId=d.guid left join InboxJournalEntry ije on ie.documentId=ije.documentId where d.guid is null and (ie.docType=?" +
                " or ie.docType=? or ie.docType=?) " + " group by ie.documentId having max(ije.datetime)",
                "INCASSORD", "INCASSRPT", "ORDER", "RETURN", "STOCK"));
    }

    @Test
    public void incassBalance() {
        legalPerson("L1", "Zeta");
        legalPerson("L2", "Alpha");
        long now = System.currentTimeMillis();
        // Order 500 is partly closed: 100 with 60 closed, so 40 of it stays open.
        incassOrder(500L, "L1", 100f, 60f, now);
        incassOrder(501L, "L1", 25f, null, now);
        // Forty days old, which is older than the 31-day window of the unpaid query below, so L2
        // has no unpaid sum there.
        incassOrder(502L, "L2", 40f, null, now - 40L * 24 * 3600 * 1000);
        // The report has guid 900, so the balance query's HAVING takes d.guid for it, not the
        // report id plus the argument.
        Document report = document(beta, 900L, new Date(now), RECEIVED, INCASSRPT);
        IncassReportBalanceItem item = new IncassReportBalanceItem();
        item.setIncassReportId(report.getDocumentId());
        item.setLegalPersonCode("L1");
        item.setIncassSum(60f);
        item.setClosedSum(60f);
        pm.persist(item);
        IncassOrderToReport toReport = new IncassOrderToReport();
        toReport.setIncassReportId(report.getDocumentId());
        // Links the report to order 500, whose open 40 the balance query sums and rounds to "40.0"
        // for L1.
        toReport.setOrderGuid(500L);
        toReport.setClosedSum(60f);
        pm.persist(toReport);

        // IncassReportsListController.getBalanceDataList
        assertEquals(Arrays.asList(Arrays.asList("L1", "40.0")), rows("select  lastReport.legalPersonCode,  " +
                "round(sum(case when io.closedSum is null then io.collectionSum " +
                "else io.collectionSum - io.closedSum end),2) " +
                "from (select        irbi.legalPersonCode, " +
                "       irbi.incassReportId      " +
                "from IncassReportBalanceItem irbi        " +
                "join Document d on irbi.incassReportId = d.documentId and irbi.closedSum > 0      " +
                "group by  irbi.legalPersonCode        " +
                "having max(case when d.guid is null            " +
                "then  (irbi.incassReportId + ?)            " +
                "else d.guid end)) lastReport " +
                "join IncassOrderToReport iotr on lastReport.incassReportId = iotr.incassReportId " +
                "join IncassOrder io on io.guid = iotr.incassOrderGuid " +
                "group by lastReport.legalPersonCode", "900"));
        // Ordering by name asc puts Alpha (L2) before Zeta (L1).
        assertEquals(Arrays.asList("Alpha", "Zeta"),
                flat(rows(new String[]{"name"}, new ObjectsFilter<LegalPerson>(LegalPerson.class).setOrderBy("name asc").buildAll(false))));
        String notPaid = "select  round(sum(io.collectionSum),2) from IncassOrder io " +
                "left join Document d on d.guid = io.guid  " +
                " where io.legalPersonCode = ? " +
                " and (io.closedSum is null or io.closedSum = 0) " +
                " and (d.cancelled is null or d.cancelled = 'false')" +
                " and io.incassOrderDate is not null and io.incassOrderDate > ?";
        // The cutoff is 31 days before now in milliseconds, where 24 * 3600 * 1000 is one day.
        String monthAgo = String.valueOf(now - 31L * 24 * 3600 * 1000);
        // For L1, order 500 has a closed sum and drops out; 501, 25 with no closed sum, is summed
        // and rounded to 25.0.
        assertEquals("25.0", rows(notPaid, "L1", monthAgo).get(0).get(0));
        // No row matches for L2, and SUM over no rows gives null.
        assertNull(rows(notPaid, "L2", monthAgo).get(0).get(0));
        Cursor c = PersistenceManager.db().rawQuery("select lp.* from LegalPerson lp order by lp.name", new String[]{});
        c.moveToFirst();
        // The first row by name is Alpha, whose code is L2.
        assertEquals("L2", pm.bind(LegalPerson.class, c).getCode());
        c.close();
    }

    Retail retail(String id, String name) {
        Retail r = new Retail();
        r.setRetailId(id);
        r.setName(name);
        r.setCategory(cat);
        pm.persist(r);
        return r;
    }

    void plan(Retail r, String date) {
        SalesAgentPlan p = new SalesAgentPlan();
        p.setRetail(r);
        p.setVisitDateStr(date);
        pm.persist(p);
    }

    /**
     * guid may be null for a document not yet sent; queries that join on d.guid then find no match
     * for it.
     */
    Document document(Retail r, Long guid, Date date, int status, int type) {
        Document d = new Document();
        d.setRetailId(r.getRetailId());
        d.setGuid(guid);
        d.setDate(date);
        d.setStatus(status);
        d.setDatatype(type);
        pm.persist(d);
        return d;
    }

    Ware ware(String id, WarePack pack) {
        Ware w = new Ware();
        w.setWareId(id);
        w.setName("ware " + id);
        w.setPack1(pack);
        pm.persist(w);
        return w;
    }

    /**
     * Either the retail or the category is null, which makes the row a price for one retail or for
     * a whole category.
     */
    void matrix(Retail r, RetailCategory category, Ware w, float price) {
        WareMatrix m = new WareMatrix();
        m.setRetail(r);
        m.setCategory(category);
        m.setWare(w);
        m.setGrossPrice(price);
        pm.persist(m);
    }

    Warehouse warehouse(String id) {
        Warehouse w = new Warehouse();
        w.setWarehouseId(id);
        pm.persist(w);
        return w;
    }

    void stock(Warehouse warehouse, Ware w, float quantity) {
        WareStock s = new WareStock();
        s.setWarehouse(warehouse);
        s.setWare(w);
        s.setQuantity(quantity);
        pm.persist(s);
    }

    void line(Document d, Retail r, Ware w, float quantity) {
        OrderLine l = new OrderLine();
        l.setDocument(d);
        l.setRetail(r);
        l.setWare(w);
        l.setQuantity(quantity);
        // The line copies its document's date, which the previous-order query matches against the
        // latest date per ware.
        l.setDate(d.getDate());
        pm.persist(l);
    }

    /**
     * Persists the rule and then one reference row giving its type and object; a null objectId
     * with type 0 is the form the query matches for all.
     */
    void hardMatrix(String id, int type, String objectId) {
        HardMatrix h = new HardMatrix();
        h.setHardMatrixId(id);
        pm.persist(h);
        HardMatrixRef ref = new HardMatrixRef();
        ref.setHardMatrix(h);
        ref.setType(type);
        ref.setObjectId(objectId);
        pm.persist(ref);
    }

    void inbox(long documentId, String type, Integer icon, String color) {
        InboxEntry e = new InboxEntry();
        e.setDocumentId(documentId);
        e.setDocType(type);
        e.setStatusIcon(icon);
        e.setStatusTextColor(color);
        pm.persist(e);
    }

    void journal(long documentId, long datetime) {
        InboxJournalEntry j = new InboxJournalEntry();
        j.setDocumentId(documentId);
        j.setDatetime(datetime);
        pm.persist(j);
    }

    void legalPerson(String code, String name) {
        LegalPerson lp = new LegalPerson();
        lp.setCode(code);
        lp.setName(name);
        pm.persist(lp);
    }

    /**
     * Uses the guid as the order id as well, and adds a RECEIVED INCASSORD document with the same
     * guid for beta, so the unpaid query's left join on d.guid finds a document for each order.
     */
    void incassOrder(long guid, String legalPerson, Float sum, Float closed, long date) {
        IncassOrder o = new IncassOrder();
        o.setIncassOrderId(guid);
        o.setGuid(guid);
        o.setLegalPersonCode(legalPerson);
        o.setCollectionSum(sum);
        o.setClosedSum(closed);
        o.setIncassOrderDate(new Date(date));
        pm.persist(o);
        document(beta, guid, new Date(date), RECEIVED, INCASSORD);
    }

    static List<List<String>> rows(String sql, String... args) {
        return rows(null, sql, args);
    }

    /**
     * The rows of a query as text (reals as Java prints a double), with only the named columns, or
     * all of them for null.
     */
    static List<List<String>> rows(String[] cols, String sql, String... args) {
        Cursor c = PersistenceManager.db().rawQuery(sql, args);
        List<List<String>> rows = new ArrayList<List<String>>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            List<String> row = new ArrayList<String>();
            // With named columns, getColumnIndexOrThrow fails fast on a column the query does not
            // return.
            for (int i = 0; i < (cols != null ? cols.length : c.getColumnCount()); i++) {
                int ix = cols != null ? c.getColumnIndexOrThrow(cols[i]) : i;
                // Reals go through String.valueOf(double), so 40 prints as "40.0"; other values
                // use getString, which gives integers as digits and SQL null as null.
                row.add(c.getType(ix) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(ix)) : c.getString(ix));
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /**
     * Sets compare rows regardless of order, for queries without ORDER BY.
     */
    static Set<List<String>> set(List<String>... rows) {
        return set(Arrays.asList(rows));
    }

    static Set<List<String>> set(List<List<String>> rows) {
        return new HashSet<List<String>>(rows);
    }

    /**
     * Concatenates the rows in order, e.g. one-column names into Alpha, Beta, Gamma.
     */
    static List<String> flat(List<List<String>> rows) {
        List<String> res = new ArrayList<String>();
        for (List<String> row : rows)
            res.addAll(row);
        return res;
    }
}
