/*
 * Presents the device settings as a single sync item, built on demand from the first SalesAgent
 * and the current preferences XML. Incoming items are applied by handing their XML to
 * MT.config().configure instead of storing entities. Deletes are ignored, and count reports 1
 * without querying.
 */
package com.brilario.mt.sync.provider;

import android.util.Log;

import com.brilario.android.persistence.Session;
import com.brilario.core.xsync.core.UidImpl;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncItem;
import com.brilario.core.xsync.core.XSyncItemImpl;
import com.brilario.mt.MT;
import com.brilario.mt.entity.DeviceSetting;
import com.brilario.mt.entity.SalesAgent;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingAdapter extends DefaultTypeAdapter {

    public DeviceSettingAdapter(Session session) {
        super(session);
    }

    public List<XSyncItem> allItems(Class type) throws XSyncException {
        return deviceSettings();
    }

    public List<XSyncItem> allItems(Class type, int position, int limit) throws XSyncException {
        // The single item lives on page zero only; any other position gives an empty list, and
        // limit is not used.
        return position == 0 ? deviceSettings() : new ArrayList<XSyncItem>();
    }

    public XSyncItem findObject(Class type, XSyncItem.Uid id) throws XSyncException {
        // Ignores type and id and returns the one current item, or null when no SalesAgent exists;
        // deviceSettings runs twice here.
        return deviceSettings().isEmpty() ? null : deviceSettings().get(0);
    }

    /**
     * save and update share the same path; save returns the incoming item unchanged.
     */
    public XSyncItem save(XSyncItem xSyncItem) throws XSyncException {
        try {
            MT.config().configure(((DeviceSetting) xSyncItem.content()).getXml());
            return xSyncItem;
        } catch (Throwable e) {
            Log.e("ASSISTEX", xSyncItem.toString(), e);
            throw new XSyncException(e);
        }
    }

    public void update(XSyncItem xSyncItem) throws XSyncException {
        try {
            MT.config().configure(((DeviceSetting) xSyncItem.content()).getXml());
        } catch (Throwable e) {
            Log.e("ASSISTEX", xSyncItem.toString(), e);
            throw new XSyncException(e);
        }
    }

    public void delete(XSyncItem xSyncItem) throws XSyncException {
        // Device settings are never deleted
    }

    /**
     * Creates a fresh DeviceSetting on each call, with the sales agent's id as its Uid. With no
     * SalesAgent the list is empty.
     */
    private List<XSyncItem> deviceSettings() throws XSyncException {
        List<XSyncItem> result = new ArrayList<XSyncItem>();
        DeviceSetting deviceSetting = new DeviceSetting();
        final SalesAgent salesAgent = (SalesAgent)session.query(SalesAgent.class).getFirstResult();
        if(salesAgent == null){
            return new ArrayList<XSyncItem>();
        }
        deviceSetting.setSalesAgentId(salesAgent.getSalesAgentId());
        deviceSetting.setXml(MT.config().readPreferences());
        result.add(new XSyncItemImpl(new UidImpl(deviceSetting.getSalesAgentId()), deviceSetting));
        return result;
    }

    public long count(Class type) throws XSyncException {
        return 1;
    }
}
