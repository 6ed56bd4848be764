/*
 * Builds and edits a collection order. prepare makes a new order when none is loaded, gives it an
 * attorney if it lacks one, and loads every legal person from the database. The getters and
 * setters then read and write the attorney's date and number, the sum and the chosen legal person,
 * and each setter calls touch(). prepare must run before any accessor: they read the document and
 * its attorney, and setLegalPerson only finds codes loaded there.
 */
package com.brilario.mt.controller;

import android.database.Cursor;

import com.brilario.android.activity.ProgressListener;
import com.brilario.mt.MT;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTIncassAttorney;
import com.brilario.mt.dom.MTIncassOrder;
import com.brilario.mt.dom.MTLegalPerson;
import com.brilario.mt.entity.LegalPerson;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller of a collection order: the money taken at a retail point for a legal person, on a
 * power of attorney.
 */
public class IncassOrderController extends BaseDocumentController<MTIncassOrder> {

    /**
     * Keyed by code in name order, since the query sorts by name and LinkedHashMap keeps insertion
     * order. A repeated code replaces the earlier person but keeps its position.
     */
    private final Map<String, LegalPerson> legalPersons = new LinkedHashMap<String, LegalPerson>();

    @Override
    protected void prepare(ProgressListener<Void> listener) throws Exception {
        if (document == null) {
            document = new MTIncassOrder();
            document.setStatus(MTDocument.STATUS.NEW);
            document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
            document.setGuid(null);
            document.setDate(new Date());
            document.setRetail(retail);
            document.setIncassOrderDate(new Date());
            document.setCollectionSum(0f);
        }
        // MTController writes the attorney of every collection order.
        if (document.getAttorney() == null) {
            document.setAttorney(new MTIncassAttorney());
        }
        // Cleared first, so a second prepare reloads the list instead of keeping persons that are
        // no longer stored.
        legalPersons.clear();
        Cursor cursor = MT.db().rawQuery("select lp.* from LegalPerson lp order by lp.name", new String[]{});
        try {
            while (cursor.moveToNext()) {
                LegalPerson lp = MT.pm().bind(LegalPerson.class, cursor);
                legalPersons.put(lp.getCode(), lp);
            }
        } finally {
            cursor.close();
        }
    }

    public Date getAttorneyDate() {
        return document.getAttorney().getAttorneyDate();
    }

    public void setAttorneyDate(Date value) {
        document.getAttorney().setAttorneyDate(value);
        touch();
    }

    public String getAttorneyNum() {
        return document.getAttorney().getAttorneyNum();
    }

    public void setAttorneyNum(String value) {
        document.getAttorney().setAttorneyNum(value);
        touch();
    }

    public Float getCollectionSum() {
        return document.getCollectionSum();
    }

    /**
     * Null (not entered) is kept as 0, since the stored document and its preview need a sum; the
     * screen shows 0 as an empty field.
     */
    public void setCollectionSum(Float value) {
        document.setCollectionSum(value != null ? value : 0f);
        touch();
    }

    public void setLegalPerson(String code) {
        // A code not loaded by prepare is ignored: the document stays as it was and touch is not
        // called.
        LegalPerson lp = legalPersons.get(code);
        if (lp != null) {
            document.setLegalPerson(new MTLegalPerson(lp.getCode(), lp.getName()));
            touch();
        }
    }

    public boolean isLegalPersonChosen() {
        return document.getLegalPerson() != null;
    }

    /**
     * Call this only after isLegalPersonChosen returns true; before that getLegalPerson returns
     * null and this call throws.
     */
    public String getChosenLegalPersonName() {
        return document.getLegalPerson().getName();
    }

    public List<LegalPersonSimple> getLegalPersons() {
        // A new list on every call, in the map's name order, so changing it does not change the
        // controller's map.
        List<LegalPersonSimple> result = new ArrayList<LegalPersonSimple>();
        for (LegalPerson lp : legalPersons.values()) {
            result.add(new LegalPersonSimple(lp.getCode(), lp.getName()));
        }
        return result;
    }

    /**
     * The code and name of a legal person, as the report's controller gives them.
     */
    public static class LegalPersonSimple extends IncassReportController.LegalPersonSimple {
        public LegalPersonSimple(String code, String name) {
            super(code, name);
        }
    }

    private static IncassOrderController inst;

    public static IncassOrderController getInstance() {
        if (inst == null) {
            inst = new IncassOrderController();
        }
        return inst;
    }
}
