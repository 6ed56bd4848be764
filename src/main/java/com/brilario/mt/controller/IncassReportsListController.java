/*
 * Answers questions for the incassation report screens by querying the database directly. It
 * reports whether unsent orders or unsent reports remain, how much each legal person still owes,
 * and which report documents to list. getBalanceDataList computes debt per legal person by
 * combining untouched orders from the last 31 days with the amount left open on that person's
 * latest closing report, as recorded in IncassReportBalanceItem rows. migrateData creates those
 * rows for reports that lack one. The class holds no state beyond its singleton instance, and
 * returned cursors are left open for the caller.
 */
package com.brilario.mt.controller;

import android.database.Cursor;

import com.brilario.mt.MT;
import com.brilario.mt.Util;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTIncassOrder;
import com.brilario.mt.dom.MTIncassReport;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.IncassOrder;
import com.brilario.mt.entity.IncassReportBalanceItem;
import com.brilario.mt.entity.LegalPerson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncassReportsListController {

    /**
     * Created lazily by getInstance; the constructor is private.
     */
    static IncassReportsListController inst;

    /**
     * Вернёт true если есть невыгруженные заказы на инкассацию
     * @return true если есть невыгруженные заказы на инкасацию
     */
    public boolean hasNonSentOrders(){
        // Passing null counts unsent orders of every legal person.
        return hasNonReceived(null);
    }

    /**
     * Вернёт true если есть для указанного юр. лица есть хоть одна
     * невыгруженная заявка на инкассацию
     * @param legalPersonCode код юр. лица для проверки или null для любого юр. лица
     * @return true если есть для указанного юр. лица есть хоть одна
     * невыгруженная заявка на инкассацию
     */
    public boolean hasNonReceived(String legalPersonCode) {
        // считаем количество заказов на инкассацию, которые были построены, но не прогружены
        Cursor notSendOrdersCursor = MT.db().
                rawQuery("select count(o.incassOrderId) as nonReceivedCount from IncassOrder o " +
                        "where o.guid is null" +
                        // добавим фильтр по организации, только если она была указана
                        (legalPersonCode == null ? "" : " and o.legalPersonCode = ?"),
                        legalPersonCode == null ? new String[0] : new String[] {legalPersonCode});
        // An order counts as unsent while its guid is null. The '?' placeholder and its argument
        // are added together, so the argument array always matches the SQL, and count() always
        // yields one row for moveToFirst.
        notSendOrdersCursor.moveToFirst();
        // число невыгруженых заказов
        long notSendOrdersCount = notSendOrdersCursor.getLong(0);
        notSendOrdersCursor.close();
        return notSendOrdersCount > 0;
    }

    /**
     * Compares datatype and status against enum ordinals, so it relies on both being stored that
     * way. True when every incassation report has status RECEIVED, including when there are no
     * reports at all.
     */
    public boolean allReportsSent() {
        Cursor reportsCursor = MT.db().
                rawQuery("select count(*) as nonReceived from document where datatype = ? and status<>?",
                        new String[]{String.valueOf(MTDocument.DOCTYPE.INCASSRPT.ordinal()),
                                String.valueOf(MTDocument.STATUS.RECEIVED.ordinal())});
        reportsCursor.moveToNext();
        long reportsCount = reportsCursor.getLong(0);
        reportsCursor.close();
        return reportsCount == 0;
    }

    /**
     * Index 2 of each balance row is the debt as a Float; any positive debt makes the result
     * false.
     */
    public boolean noDebt() {
        for (List<Object> balance : getBalanceDataList()) {
            if ((Float) balance.get(2) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a cursor already positioned on its single row, holding the count and rounded total
     * collectionSum of unsent orders that have a legal person. The caller must close it.
     */
    public Cursor notSentIncassOrdersInfoCursor() {
        Cursor notSendOrdersInfo = MT.db().
                rawQuery("select count(o.incassOrderId) as ordCount, round(sum(o.collectionSum),2) as collSum from IncassOrder o " +
                        "where o.legalPersonCode is not null and o.guid is null", new String[0]);
        notSendOrdersInfo.moveToFirst();
        return notSendOrdersInfo;
    }

    /**
     * Класс-синглтон
     */
    private IncassReportsListController() {}

    public static IncassReportsListController getInstance() {
        if (inst == null) {
            inst = new IncassReportsListController();
        }
        return inst;
    }

    /**
     * Incassation report documents, newest first, with the status icon and text colour of a
     * matching inbox entry; reports without an entry get nulls in those columns. The caller closes
     * the cursor.
     */
    public Cursor getReportsListCursor() {
        return MT.db().rawQuery(
                "select d.*,ie.statusIcon, ie.statusTextColor from " +
                        Document.class.getSimpleName() + " d left join " +
                        InboxEntry.class.getSimpleName() + " ie on d.guid=ie.documentId " +
                        " where d.datatype=? order by date desc",
                new String[]{Integer.toString(MTDocument.DOCTYPE.INCASSRPT.ordinal())});
    }

    /**
     * Balance items are keyed by the report's documentId.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void deleteBalanceItem(long documentId) {
        // a report without a balance item (one made on this device) has nothing to delete here
        IncassReportBalanceItem item = MT.pm().find(IncassReportBalanceItem.class, documentId);
        if (item != null) {
            MT.pm().delete(item);
        }
    }

    public List<List<Object>> getBalanceDataList() {
        // lastGuid is the highest document guid, used below to rank unsent reports above every
        // sent one. With no guid at all, the max is null, parseLong throws NumberFormatException,
        // and 1000000 is used instead.
        Cursor lastDocCursor = MT.db().rawQuery("select max(d.guid) from Document d where d.guid is not null", new String[] {});
        String lastGuid = "0";
        if (lastDocCursor.getCount() > 0) {
            lastDocCursor.moveToNext();
            lastGuid = lastDocCursor.getString(0);
            // если у нас нет хороших документов
            try {
                Long.parseLong(lastGuid);
            } catch (NumberFormatException e) {
                lastGuid = "1000000";
            }
        }
        lastDocCursor.close();
        // считаем оставшийся неоплаченный долг для каждого контрагента

        // находим последних закрывающих у каждого контрагента
        /*
         * Для неотправленных отчётов (guid ещё null) вместо guid берётся их ид
         * плюс максимальный guid, чтобы они считались последними.
         */
        String query = "select  lastReport.legalPersonCode,  " +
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
                "group by lastReport.legalPersonCode";
        // Per legal person, balance items with closedSum > 0 are grouped and ranked by guid, with
        // an unsent report ranked as its id plus lastGuid. For example, with lastGuid 5000, an
        // unsent report with id 12 ranks as 5012, above any sent report. The outstanding amount of
        // the linked orders is then summed and rounded to 2 places.
        Cursor unpayedSumCursor = MT.db().rawQuery(query, new String[]{lastGuid});
        // Amounts are kept as BigDecimal, and the debt additions below are done in BigDecimal
        // rather than float.
        Map<String, BigDecimal> unpayedSums = new HashMap<>();
        while (unpayedSumCursor.moveToNext()) {
            unpayedSums.put(unpayedSumCursor.getString(0), Util.toBigDecimal(unpayedSumCursor.getFloat(1)));
        }
        unpayedSumCursor.close();

        // считаем оставшийся долг
        List<LegalPerson> legalPersonList = MT.pm().query(LegalPerson.class).setOrderBy("name asc").list();
        List<List<Object>> legalPersonBalanceInfo = new ArrayList<>();
        for (LegalPerson lp : legalPersonList) {
            String lpCode = lp.getCode();
            List<Object> dataRow = new ArrayList<>();
            // The 31-day cutoff is recomputed for each legal person.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_MONTH, -31);
            // Untouched orders (closedSum null or 0) dated after the cutoff count in full. The
            // left join lets orders without a Document count too, while orders with a cancelled
            // Document are left out. Example: fresh orders of 100 and 20.5 plus 30 left on the
            // last report give a debt of 150.5.
            Cursor notPayedOrdersCursor = MT.db().rawQuery(
                    "select  round(sum(io.collectionSum),2) from IncassOrder io " +
                            "left join Document d on d.guid = io.guid  " +
                            " where io.legalPersonCode = ? " +
                            " and (io.closedSum is null or io.closedSum = 0) " +
                            " and (d.cancelled is null or d.cancelled = 'false')" +
                            " and io.incassOrderDate is not null and io.incassOrderDate > ?",
                    new String[]{lpCode, String.valueOf(calendar.getTime().getTime())});
            BigDecimal debt = BigDecimal.ZERO;
            if (notPayedOrdersCursor.getCount() > 0) {
                // посчитаем долг по заказам - все свежие, не пришедшие в отчет
                notPayedOrdersCursor.moveToNext();
                // остаток по заказам, что можно закрыть, но ещё не закрыто в отчетах
                debt = Util.toBigDecimal(notPayedOrdersCursor.getFloat(0));
            }
            // добавим суммы закрытые, но и оставшиеся в последних отчётах
            if (unpayedSums.get(lpCode) != null) {
                debt = debt.add(unpayedSums.get(lpCode));
            }
            dataRow.add(lpCode);
            dataRow.add(lp.getName());
            dataRow.add(debt.floatValue());
            legalPersonBalanceInfo.add(dataRow);
            notPayedOrdersCursor.close();
        }
        return legalPersonBalanceInfo;
    }

    /**
     * For each incassation report without a balance item, loads the report and stores its closed
     * sum, incass sum and legal person code in an IncassReportBalanceItem keyed by the report's
     * documentId. A report that fails to load is skipped after its exception is printed, and the
     * loop goes on.
     */
    public void migrateData() {
        Cursor cursor = MT.db().rawQuery("select d.documentId from Document d " +
                        "left join IncassReportBalanceItem irbi on d.documentId = irbi.incassReportId " +
                        "where d.datatype = ? and irbi.incassReportId is null",
                                        new String[]{String.valueOf(MTDocument.DOCTYPE.INCASSRPT.ordinal())});
        while (cursor.moveToNext()) {
            Long reportDocumentId = cursor.getLong(0);
            try {
                MTIncassReport report = (MTIncassReport) MTController.getInst().
                        loadDocumentSynchronous(reportDocumentId, true);
                IncassReportBalanceItem bi = MT.pm().find(IncassReportBalanceItem.class, reportDocumentId);
                if (bi == null) {
                    bi = new IncassReportBalanceItem();
                }
                bi.setIncassReportId(reportDocumentId);
                // Only positive closed parts count, and only when both the order and its Document
                // are found and the Document is not cancelled. Example: parts of 30, 0 and 20,
                // with the 20 on a cancelled order, give 30.
                Float closedSum = 0f;
                for (MTIncassOrder mtIncassOrder : report.getIncassOrders()) {
                    if (mtIncassOrder.getClosedSum() > 0) {
                        IncassOrder order = null;
                        Document document = null;
                        try {
                            // A NullPointerException from a lookup is treated as not found and
                            // leaves the variable null; a missing order also skips the Document
                            // lookup.
                            order = (IncassOrder) MT.pm().query(IncassOrder.class).
                                    whereEqual("guid", mtIncassOrder.getIncassOrderId()).getFirstResult();
                            try {
                                document = (Document) MT.pm().query(Document.class).
                                        whereEqual("guid", mtIncassOrder.getIncassOrderId()).getFirstResult();
                            } catch (NullPointerException e) {
                                // документ заказа не найден
                            }
                        } catch (NullPointerException e) {
                            // заказ не найден, документ не ищем
                        }
                        if (order != null && document != null && !document.isCancelled()) {
                            closedSum = Util.preciseFloatPlus(closedSum, mtIncassOrder.getClosedSum());
                        }
                    }
                }
                bi.setClosedSum(closedSum);
                bi.setIncassSum(Util.normFloat(report.getIncassSum()));
                LegalPerson legalPerson = null;
                if (report.getLegalPerson() != null) {
                    legalPerson = MT.pm().find(LegalPerson.class, report.getLegalPerson().getCode());
                }
                // The code is stored only when that legal person exists locally; otherwise it
                // stays null.
                bi.setLegalPersonCode(legalPerson == null ? null : legalPerson.getCode());
                MT.pm().persist(bi);
            } catch (ObjectNotFondException e) {
                e.printStackTrace();
            } catch (ControllerException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }
}
