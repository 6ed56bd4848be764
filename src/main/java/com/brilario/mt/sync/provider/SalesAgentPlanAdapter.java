/*
 * Lists only plans with userManaged false, and merges each incoming plan with a device-made plan
 * for the same retail and visit date.
 */
package com.brilario.mt.sync.provider;

import android.util.Log;

import com.brilario.android.persistence.ObjectsFilter;
import com.brilario.android.persistence.Session;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncItem;
import com.brilario.mt.MT;
import com.brilario.mt.entity.SalesAgentPlan;

import java.util.Iterator;

public class SalesAgentPlanAdapter extends DefaultTypeAdapter {

    public SalesAgentPlanAdapter(Session session) {
        super(session);
    }

    @Override
    public XSyncItem save(XSyncItem item) throws XSyncException {
        try {
            final SalesAgentPlan salesAgentPlan = (SalesAgentPlan) item.content();
            final Iterator iterator = new ObjectsFilter(SalesAgentPlan.class)
                    .whereEqual("retailId", salesAgentPlan.getRetail().getRetailId())
                    .whereEqual("visitDateStr", salesAgentPlan.getVisitDateStr())
                    .whereEqual("userManaged", true).iterate();
            if (iterator.hasNext()) {
                final SalesAgentPlan salesAgentPlan1 = (SalesAgentPlan) iterator.next();
                salesAgentPlan1.setUserManaged(false);
                MT.pm().persist(salesAgentPlan1);
                salesAgentPlan.setRetailByDateId(salesAgentPlan1.getRetailByDateId());
            }else{
                MT.pm().persist(item.content());
            }
            return item;
        } catch (Throwable e) {
            Log.e("ASSISTEX", item.toString(), e);
            throw new XSyncException(e);
        }
    }

    protected ObjectsFilter createQuery(Class type) {
        return new ObjectsFilter(type).whereEqual("userManaged", false);
    }

}
