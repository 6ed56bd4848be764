/*
 * Routes incoming DiscountMatrix items through MTController.saveDiscountMatrix for both new and
 * changed items, instead of persisting them directly. Reads and deletes use the inherited
 * behaviour.
 */
package com.brilario.mt.sync.provider;

import android.util.Log;

import com.brilario.android.persistence.Session;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncItem;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.entity.DiscountMatrix;

public class DiscountRuleAdapter extends DefaultTypeAdapter {

    public DiscountRuleAdapter(Session session) {
        super(session);
    }

    @Override
    public void update(XSyncItem item) throws XSyncException {
        try {
            // The cast sits inside the try, so content of another type is logged and wrapped as
            // XSyncException like any other failure.
            MTController.getInst().saveDiscountMatrix((DiscountMatrix) item.content());
        } catch (Throwable e) {
            Log.e("ASSISTEX", item.toString(), e);
            throw new XSyncException(e);
        }
    }

    @Override
    public XSyncItem save(XSyncItem item) throws XSyncException {
        try {
            MTController.getInst().saveDiscountMatrix((DiscountMatrix) item.content());
            return item;
        } catch (Throwable e) {
            Log.e("ASSISTEX", item.toString(), e);
            throw new XSyncException(e);
        }
    }
}
