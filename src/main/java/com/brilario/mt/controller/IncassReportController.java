/*
 * Prepares and edits an incassation report document. prepare loads every open incassation order
 * and all legal persons into two caches, and the setters write check number, date, sum and legal
 * person into the shared document. Once a legal person and check sum are set, makeClose walks the
 * cached orders and spends the check sum across the closable ones. getClosedOrdersInfo only
 * describes that result, while closeOrders adds order lines to the report. calculateIncassData
 * sets lastUnclosedOrderGuid, which prepare clears, so it must run before closing if an older,
 * partly closed order from the last report is to stay closable. One instance is shared through
 * getInstance.
 */
package com.brilario.mt.controller;

import android.database.Cursor;
import android.util.Log;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.persistence.ObjectsFilter;
import com.brilario.mt.MT;
import com.brilario.mt.Util;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTIncassAttorney;
import com.brilario.mt.dom.MTIncassOrder;
import com.brilario.mt.dom.MTIncassReport;
import com.brilario.mt.dom.MTLegalPerson;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.dom.bind.BindIncassRetail;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.IncassOrder;
import com.brilario.mt.entity.IncassOrderToReport;
import com.brilario.mt.entity.IncassReportBalanceItem;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.Retail;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IncassReportController extends BaseDocumentController<MTIncassReport> {

    /**
     * Open orders loaded by prepare: each has a legal person, a Document that is not cancelled,
     * and a closedSum that is null or below collectionSum. makeClose and isHaveDocsForClose read
     * this list.
     */
    private final List<IncassOrder> incassOrders = new ArrayList<IncassOrder>();
    /**
     * Legal persons keyed by code. The LinkedHashMap keeps the name order of the loading query, so
     * getLegalPersons returns them sorted by name.
     */
    private final Map<String, LegalPerson> legalPersons = new LinkedHashMap<String, LegalPerson>();

    /**
     * Признак того, что при подготовке документа были сброшены ранее добавленные заказы.
     */
    private boolean isResetOrders = false;

    /**
     * Результат запроса неучтенной в предыдущем отчете закрываемой суммы.
     */
    private Float lastReportUnclosedSum;

    /**
     * Guid последнего не до конца закрытого заказа из последнего отчёта; такой заказ может
     * быть закрыт, даже если он старше 31 дня.
     */
    private Long lastUnclosedOrderGuid = null;

    /**
     * Same as newDocument(location, listener) with a null location.
     */
    public void newDocument(ProgressListener<Void> listener) {
        newDocument(null, listener);
    }

    /**
     * Runs on the MTController runner. It calls onStart, then, under the write lock, resets the
     * status, sets up the document and marks it READY. If setup leaves the status at ERROR, the
     * method returns early; the finally block still unlocks, but onEnd and the init listeners are
     * skipped.
     */
    @Override
    public void newDocument(final String location, final ProgressListener<Void> listener) {
        Log.d("ASSISTEX", "Enter to newDocument");
        MTController.getInst().run(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onStart(null);
                    try {
                        Log.d("ASSISTEX", "wait write lock");
                        wLock.lock();
                        Log.d("ASSISTEX", "write lock");
                        setControllerStatus(ControllerStatus.NOT_INITIALIZED);
                        setDocumentSynchronous(null, listener);
                        if (status == ControllerStatus.ERROR) {
                            return;
                        }
                        setControllerStatus(ControllerStatus.READY);
                        // Геолокация неактуальна для данного вида документа
                        MTController.getInst().setLocationStatus(
                                MTController.LocationStatus.NOT_REQUIRED);
                    } finally {
                        Log.d("ASSISTEX", "write unlock");
                        // The lock is released before onEnd and the init listeners are called, so
                        // those callbacks run outside it.
                        wLock.unlock();
                    }
                    listener.onEnd(null);
                    // notify listeners
                    final List<OnInitListener> onInitListeners;
                    onInitListeners = IncassReportController.this.onInitListeners;
                    // Listeners are called while holding the list's monitor. Other code
                    // synchronized on the same list waits until every listener has run.
                    synchronized(onInitListeners) {
                        for (OnInitListener listener: onInitListeners) {
                            listener.onInit();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by onStart or an init listener, leaves
                    // the controller in ERROR and is passed to the progress listener.
                    setControllerStatus(ControllerStatus.ERROR);
                    listener.onException(null, e);
                } finally {
                    Log.d("ASSISTEX", "Exit from newDocument");
                }
            }
        });
    }

    /**
     * Resets the per-document state. A missing document gets fresh defaults with the next document
     * number and a zero incass sum. An existing NEW report that already holds orders loses them,
     * and cleanClosingEntities undoes the closed sums those orders wrote to the database;
     * isResetOrders records that this happened.
     */
    @Override
    protected void prepare(final ProgressListener<Void> listener) throws Exception {
        isResetOrders = false;
        if (document == null) {
            document = new MTIncassReport();
            document.setStatus(MTDocument.STATUS.NEW);
            document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
            document.setGuid(null);
            document.setLegalPerson(null);
            document.setDate(new Date());
            document.setIncassSum(0f);
            document.setCheckDate(new Date());
        } else {
            if (document.getStatus().equals(MTDocument.STATUS.NEW) &&
                    !((MTIncassReport)document).getIncassOrders().isEmpty()) {
                ((MTIncassReport)document).getIncassOrders().clear();
                cleanClosingEntities(document.getDocumentId());
                isResetOrders = true;
            }
        }
        // Both caches are reloaded on every prepare, so they reflect the database at that moment.
        incassOrders.clear();
        String query = "select o.* from IncassOrder o " +
                " join Document d on d.guid = o.guid" +
                " where o.legalPersonCode is not null and d.cancelled = 'false' " +
                " and (o.closedSum is null or o.closedSum < o.collectionSum)";
        Cursor cursor = MT.db().rawQuery(query, new String[]{});
        while (cursor.moveToNext()) {
            incassOrders.add(MT.pm().bind(IncassOrder.class, cursor));
        }
        cursor.close();
        legalPersons.clear();
        cursor = MT.db().rawQuery("select lp.* from LegalPerson lp order by lp.name", new String[]{});
        while (cursor.moveToNext()) {
            LegalPerson lp = MT.pm().bind(LegalPerson.class, cursor);
            legalPersons.put(lp.getCode(), lp);
        }
        cursor.close();
        // Cleared here, so until calculateIncassData runs, only orders whose Document is at most
        // 31 days old are closable.
        lastUnclosedOrderGuid = null;
    }

    /**
     * Reports whether the last prepare dropped order lines from an existing report. When it did,
     * touch() is called on each query.
     */
    public boolean isOrderResetDone() {
        if (isResetOrders) {
            touch();
        }
        return isResetOrders;
    }

    /**
     * Сет num
     * @param value Значение Num
     */
    public void setCheckNum(String value) {
        document.setCheckNum(value);
        touch();
    }
    /**
     * Set checkDate
     * @param value Значение checkDate
     */
    public void setCheckDate(Date value) {
        document.setCheckDate(value);
        touch();
    }

    /**
     * Сет IncassSum
     * @param value Значение IncassSum
     */
    public void setCheckSum(Float value) {
        // A null sum is stored as 0, which makeClose treats as nothing to close.
        document.setIncassSum(value != null ? value : 0);
        touch();
    }

    /**
     * Chose legalPerson
     * @param code Значение legalPerson
     */
    public void setLegalPerson(String code) {
        // An unknown code leaves the current legal person unchanged and does not call touch().
        LegalPerson lp = legalPersons.get(code);
        if (lp != null) {
            document.setLegalPerson(new MTLegalPerson(lp.getCode(), lp.getName()));
            touch();
        }
    }

    /**
     * is Legal Person Chosen
     */
    public boolean isLegalPersonChosen() {
        return document.getLegalPerson() != null;
    }

    public Float getCheckSum() {
        return document.getIncassSum();
    }

    public String getCheckNum() {
        return document.getCheckNum();
    }

    public Date getCheckDate() {
        return document.getCheckDate();
    }

    /**
     * получить строку с информацией по заказам, которые будут закрыты
     * @return строка с информацией по заказам, которые будут закрыты
     */
    public String getClosedOrdersInfo(final String messageInfoTemplate) {
        // Dry run of closeOrders. The callback only formats one line per order that would be
        // closed, filling messageInfoTemplate with the order guid, collection sum, configured
        // currency, closed sum so far and the part this check would close. Returns null when no
        // legal person is chosen or nothing would be closed.
        final StringBuilder message = new StringBuilder();
        if (document.getLegalPerson() != null) {
            // Only orders of the chosen legal person are copied, each with just the fields set
            // below, so makeClose runs on objects separate from the cache.
            List<IncassOrder> ordersCopy = new ArrayList<>(incassOrders.size());
            for (IncassOrder inOrder : incassOrders) {
                if (inOrder.getLegalPersonCode().equals(document.getLegalPerson().getCode())) {
                    IncassOrder order = new IncassOrder();
                    order.setClosedSum(inOrder.getClosedSum());
                    order.setCollectionSum(inOrder.getCollectionSum());
                    order.setIncassOrderId(inOrder.getIncassOrderId());
                    order.setGuid(inOrder.getGuid());
                    order.setLegalPersonCode(inOrder.getLegalPersonCode());
                    order.setIncassOrderDate(inOrder.getIncassOrderDate());
                    ordersCopy.add(order);
                }
            }
            makeClose(ordersCopy, new ClosingAction() {
                @Override
                public void execute(IncassOrder order, Float closedPart) {
                    message.append(String.format(messageInfoTemplate, order.getGuid(), order.getCollectionSum(),
                            MT.config().getValue("currency"), order.getClosedSum(), closedPart));
                }
            });
        }
        return message.length() == 0 ? null : message.toString();
    }

    /**
     * True if any cached order passes isClosableOrder; always false while no legal person is
     * chosen.
     */
    public boolean isHaveDocsForClose(){
        boolean closable = false;
        for (IncassOrder order : incassOrders) {
            if (isClosableOrder(order)) {
                closable = true;
                break;
            }
        }
        return closable;
    }

    /**
     * Вернет true, если указанный заказ может быть закрыт текущим отчётом
     * @param order закрываемый заказ
     * @return true, если указанный заказ может быть закрыт текущим отчётом, иначе false
     */
    private boolean isClosableOrder(IncassOrder order) {
        // An order is closable when it belongs to the report's legal person and either its
        // Document date is no more than 31 days before now or its guid equals
        // lastUnclosedOrderGuid. Example: an order from 40 days ago passes only if it is the
        // partly closed order found by calculateUnclosedSum.
        final boolean isSameLegalPerson = order.getLegalPersonCode() != null &&
                    document.getLegalPerson() != null && order.getLegalPersonCode().
                    equals(document.getLegalPerson().getCode());
        Date today = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, -31);
        long lowDate = calendar.getTime().getTime();
        // The Document is looked up by the order's incassOrderId, while lastUnclosedOrderGuid is
        // compared against the order's guid.
        Document orderDocument = MT.pm().find(Document.class, order.getIncassOrderId());
        final boolean notTooOld = orderDocument.getDate().getTime() >=  lowDate;
        boolean lastClosedOrder = lastUnclosedOrderGuid != null &&
                lastUnclosedOrderGuid.equals(order.getGuid());
        return isSameLegalPerson && (notTooOld || lastClosedOrder);
    }

    /**
     * Restore all closed sums to order and remove Closing records.
     **/
    public void cleanClosingEntities(long reportId) {
        // Reverses each closing record of the report: the record's closedSum is subtracted from
        // its order's closedSum, and the record is then deleted. Example: an order with closedSum
        // 80 and a record of 30 is left with 50.
        List<IncassOrderToReport> records = MT.pm().query(IncassOrderToReport.class).
                where("incassReportId", ObjectsFilter.RelationType.EQUAL, reportId).list();
        for (IncassOrderToReport record: records) {
            IncassOrder rec = (IncassOrder) MT.pm().query(IncassOrder.class).
                    where("guid", ObjectsFilter.RelationType.EQUAL, record.getOrderGuid()).
                    getSingleResult();
            rec.setClosedSum(Util.preciseFloatMinus(rec.getClosedSum(), record.getClosedSum()));
            MT.pm().persist(rec);
            MT.pm().delete(record);
        }
        // The balance item is keyed by the report id. Its closedSum is zeroed so that balance
        // queries filtering on closedSum > 0 skip this report.
        IncassReportBalanceItem rbi = MT.pm().find(IncassReportBalanceItem.
                class, reportId);
        if (rbi != null) {
            rbi.setClosedSum(0f);
            MT.pm().persist(rbi);
        }
    }

    /**
     * Spends the check sum over the cached orders via makeClose and appends one MTIncassOrder per
     * closed part to the report. touch() is called only when makeClose returns true, and the
     * cached orders themselves are not changed.
     */
    public void closeOrders() {
        if (makeClose(incassOrders, new ClosingAction() {
            @Override
            public void execute(IncassOrder order, Float closedPart) {
                // Добавляем закрываемый заказ в отчёт
                addMTOrderToMTReport(order, closedPart);
            }
        })) {
            // Это задание выполнено успешно
            touch();
        }
    }

    /**
     * Builds the report line from the cached order, with the closed part as its closedSum. Retail
     * details come from the stored XML of a Document with the same guid; if there is none, the
     * line has no retail. An UnsupportedEncodingException is only printed, and the line is still
     * added.
     */
    private void addMTOrderToMTReport(IncassOrder order, Float closedPart) {
        MTIncassOrder mtOrder = new MTIncassOrder();
        mtOrder.setIncassOrderId(order.getIncassOrderId());
        mtOrder.setGuid(String.valueOf(order.getGuid()));
        mtOrder.setCollectionSum(order.getCollectionSum());
        mtOrder.setClosedSum(closedPart);
        mtOrder.setIncassOrderDate(order.getIncassOrderDate());
        MTIncassAttorney attorney = new MTIncassAttorney();
        attorney.setAttorneyDate(order.getIncassOrderAttorneyDate());
        attorney.setAttorneyNum(order.getIncassOrderAttorneyNum());
        mtOrder.setAttorney(attorney);
        final List<Document> orderDocuments = MT.pm().query(Document.class).
                where("guid", ObjectsFilter.RelationType.EQUAL, mtOrder.getGuid()).list();
        if (orderDocuments.size() > 0) {
            try {
                // The stored XML bytes are decoded as UTF-8 before BindDocument parses them to
                // reach the incass order's retail data.
                String xmlStr = new String(orderDocuments.get(0).getXml(),
                        "UTF-8");
                BindDocument bindDocument = (BindDocument) BindDocument.getXs().fromXML(xmlStr);
                BindIncassRetail retail = bindDocument.getIncassOrder().getIncassRetail();
                Retail mtRetail = new Retail();
                mtRetail.setRetailId(retail.getRetailId());
                mtRetail.setAddress(retail.getAddress());
                mtRetail.setInn(retail.getInn());
                mtRetail.setKpp(retail.getKpp());
                mtRetail.setName(retail.getName());
                mtOrder.setRetail(mtRetail);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        ((MTIncassReport)document).getIncassOrders().add(mtOrder);
    }

    /**
     * Получить список юр.лиц
     * @return список юр.лиц
     */
    public List<LegalPersonSimple> getLegalPersons() {
        // Returns a new list of code and name pairs, in the name order of the cache.
        List<LegalPersonSimple> result = new ArrayList<>();
        for (LegalPerson lp : legalPersons.values()) {
            result.add(new LegalPersonSimple(lp.getCode(), lp.getName()));
        }
        return result;
    }

    /**
     * Call only after isLegalPersonChosen() returns true, since the legal person is dereferenced
     * without a check.
     */
    public String getChosenLegalPersonName() {
        return document.getLegalPerson().getName();
    }

    /**
     * Производит закрытие заказов в текущем списке закрываемых
     * @param closingListener - логика сохранения закрываемого заказа в опрделённом формате
     * @return true, если был обработан хотя бы один закрываемый заказ
     */
    private boolean makeClose(List<IncassOrder> ordersList, ClosingAction closingListener) {
        // Walks the list in order and gives each closable order the lesser of its outstanding
        // amount (collectionSum minus closedSum) and what is left of the check sum. Example: with
        // a check sum of 100 and outstanding amounts of 30 then 90, the first order gets 30,
        // leaving 70. The second makes the remainder -20, so its part becomes 90 + (-20) = 70, and
        // the walk stops with true. A check sum of 0 or less returns false at once.
        Float remainderSum = getCheckSum();
        if (remainderSum > 0){
            boolean anyClosable = false;
            for (IncassOrder order : ordersList) {
                if (isClosableOrder(order)) {
                    Float minOrderAmount = Util.preciseFloatMinus(order.getCollectionSum(), order.getClosedSum());

                    remainderSum = Util.preciseFloatMinus(remainderSum, minOrderAmount);
                    boolean checkFinished = false;
                    // A remainder of exactly 0 also ends the walk, after the current order is
                    // closed in full.
                    if (remainderSum <= 0) {
                        minOrderAmount = Util.preciseFloatPlus(minOrderAmount, remainderSum);
                        checkFinished = true;
                    }
                    // A zero part is never passed to the action.
                    if (minOrderAmount > 0) {
                        closingListener.execute(order, minOrderAmount);
                    }
                    if (checkFinished) {
                        // сумма чека исчерпана
                        return true;
                    }
                    anyClosable = true;
                }
            }
            // True when at least one order was closable and the check sum did not run out.
            return anyClosable;
        }
        return false;
    }

    /**
     * Callback that receives each order together with the part of it that the check sum closes.
     */
    private interface ClosingAction {
        void execute(IncassOrder order, Float closedPart);
    }

    /**
     * Находит закрываемый остаток в последнем отчете (неучтенный)
     */
    private void calculateUnclosedSum() {
        // Requires a chosen legal person. The result is the outstanding amount on the legal
        // person's latest closing report plus the untouched amount of its orders from the last 31
        // days. As a side effect, it also finds the guid of that report's newest partly closed
        // order.
        final String legalPersonCode = document.getLegalPerson().getCode();
        // найдем последний отчёт по контрагенту, и по нему найдем неучтенный остаток
        String query = "select  round(sum(case when io.closedSum is null then io.collectionSum" +
                " else io.collectionSum - io.closedSum end),2),  lr.lastId from  (select " +
                "    irbi.incassReportId as lastId   from IncassReportBalanceItem irbi" +
                "     join Document d on irbi.closedSum>0" +
                "                        and irbi.legalPersonCode = ?" +
                "                        and irbi.incassReportId = d.documentId " +
                "                        order by d.guid is null desc, d.guid desc, " +
                "irbi.incassReportId desc limit 1) lr  " +
                "join IncassOrderToReport iotr on iotr.incassReportId = lr.lastId  " +
                "join IncassOrder io on io.guid = iotr.incassOrderGuid";
        // The inner select picks one balance item of this legal person with closedSum > 0, putting
        // unsent reports (null guid) first, then the highest guid, then the highest report id. The
        // outer part sums collectionSum minus closedSum over that report's linked orders, counting
        // a null closedSum as nothing closed, and rounds to 2 places.
        Cursor cursor = MT.db().rawQuery(query, new String[]{legalPersonCode});
        lastReportUnclosedSum = 0f;
        lastUnclosedOrderGuid = null;
        // An aggregate without GROUP BY yields one row, so this branch runs even when no report
        // matched.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastReportUnclosedSum += Util.normFloat(cursor.getFloat(0));
            Long lastId = cursor.getLong(1);
            cursor.close();
            // Among that report's non-cancelled orders of this legal person, finds the one with
            // the latest Document date that is partly closed (closedSum set and below
            // collectionSum). Its guid lets isClosableOrder accept it past the 31-day limit.
            query = "select  io.guid from IncassOrder io  " +
                    "join IncassOrderToReport iotr on iotr.incassReportId = ?  " +
                    "  and iotr.incassOrderGuid = io.guid  " +
                    "  and io.legalPersonCode = ?  " +
                    "join Document d on d.guid = io.guid and d.cancelled = 'false'" +
                    " where io.closedSum is not null and io.closedSum<io.collectionSum " +
                    "order by d.date desc limit 1";
            cursor = MT.db().rawQuery(query, new String[] {String.valueOf(lastId), legalPersonCode});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                lastUnclosedOrderGuid = cursor.getLong(0);
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, -31);
        // посчитаем сумму по контрагенту за последние 31 день
        long lowDate = calendar.getTime().getTime();
        cursor.close();
        query = "select  round(sum(case when io.closedSum is null then io.collectionSum" +
                " else io.collectionSum - io.closedSum end),2) from IncassOrder io " +
                " join Document d on d.guid = io.guid" +
                " where io.guid is not null " +
                "     and d.cancelled = 'false' " +
                "     and (io.closedSum is null or io.closedSum = 0) " +
                "     and io.legalPersonCode = ? " +
                "     and d.date > ?";
        // Adds this legal person's orders that nothing has closed yet (closedSum null or 0) and
        // whose non-cancelled Document is newer than 31 days ago, with dates compared as epoch
        // milliseconds. Example: 40 left on the last report plus fresh orders of 100 and 60 gives
        // 200.
        cursor = MT.db().rawQuery(query, new String[]{legalPersonCode,
                String.valueOf(lowDate)
        });
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            lastReportUnclosedSum += Util.normFloat(cursor.getFloat(0));
            cursor.close();
        }
    }

    /**
     * геттер для суммы, неучтенной в предыдущем отчете
     * @return неучтенная в предыдущем отчете сумма
     */
    public Float getLastReportUnclosedSum() {
        // Null until calculateIncassData has run once; afterwards, the total computed by
        // calculateUnclosedSum.
        return lastReportUnclosedSum;
    }

    /**
     * Recomputes lastReportUnclosedSum and lastUnclosedOrderGuid for the chosen legal person, so a
     * closing run after it can include that older order.
     */
    public void calculateIncassData() {
        calculateUnclosedSum();
    }

    /**
     * Упрощённое представление юр. лица (код и имя).
     */
    public static class LegalPersonSimple {
        String code;

        String name;

        public LegalPersonSimple(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Shared instance, created lazily by getInstance.
     */
    private static IncassReportController inst;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static IncassReportController getInstance(){
        if (inst == null) {
            inst = new IncassReportController();
        }
        return inst;
    }

}
