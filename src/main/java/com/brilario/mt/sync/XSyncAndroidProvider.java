/*
 * Bridges the sync engine to the app's local database, sending each per-type data call to a
 * type-specific adapter and handling identifiers and transaction end. All adapters share one
 * persistence session, which lives as long as this provider. The sync engine calls count,
 * allItems, findObject, save, update and delete during an exchange. It then finishes with exactly
 * one of commit, rollback or cancel, each of which closes that session. Identity fields are found
 * by reflection and cached per class. Subclasses supply only the type order through sequence().
 */
package com.brilario.mt.sync;

import com.brilario.android.persistence.PersistenceManager;
import com.brilario.android.persistence.Session;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.core.xsync.core.LastSync;
import com.brilario.core.xsync.core.Principal;
import com.brilario.core.xsync.core.StatusCode;
import com.brilario.core.xsync.core.UidImpl;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncItem;
import com.brilario.core.xsync.core.XSyncProvider;
import com.brilario.core.xsync.util.ReflectionUtil;
import com.brilario.mt.MT;
import com.brilario.mt.entity.DeviceSetting;
import com.brilario.mt.entity.DiscountMatrix;
import com.brilario.mt.entity.HardMatrix;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.SalesAgentPlan;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.Task;
import com.brilario.mt.sync.provider.DefaultTypeAdapter;
import com.brilario.mt.sync.provider.DeviceSettingAdapter;
import com.brilario.mt.sync.provider.DiscountRuleAdapter;
import com.brilario.mt.sync.provider.HardMatrixAdapter;
import com.brilario.mt.sync.provider.ImageAdapter;
import com.brilario.mt.sync.provider.RetailTaskAdapter;
import com.brilario.mt.sync.provider.SalesAgentPlanAdapter;
import com.brilario.mt.sync.provider.SortRuleAdapter;
import com.brilario.mt.sync.provider.TaskAdapter;
import com.brilario.mt.sync.provider.TypeAdapter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class XSyncAndroidProvider implements XSyncProvider {

    /**
     * Keyed by exact runtime class, so a subclass of a mapped entity does not match its parent's
     * entry and falls to the default adapter.
     */
    private HashMap<Class, TypeAdapter> adapters = new HashMap<Class, TypeAdapter>();

    private Map<Class, Field> idMap = new HashMap<Class, Field>();
    /**
     * Field initializers run in textual order, so this session exists before the default adapter
     * and the constructor's adapters receive it; reordering these fields would pass them null.
     */
    private Session session = MT.pm().openSession();
    private DefaultTypeAdapter defAdapter = new DefaultTypeAdapter(session);

    protected XSyncAndroidProvider() {
        adapters.put(SortRule.class, new SortRuleAdapter(session));
        adapters.put(HardMatrix.class, new HardMatrixAdapter(session));
        adapters.put(SalesAgentPlan.class, new SalesAgentPlanAdapter(session));
        adapters.put(Image.class, new ImageAdapter(session));
        adapters.put(DeviceSetting.class, new DeviceSettingAdapter(session));
        adapters.put(Task.class, new TaskAdapter(session));
        adapters.put(RetailTask.class, new RetailTaskAdapter(session));
        adapters.put(DiscountMatrix.class, new DiscountRuleAdapter(session));
    }

    /**
     * Drops objects held by the shared session without closing it, so the provider can be reused
     * for the next request.
     */
    public void clearSession() {
        session.clear();
    }

    @Override
    public Principal principal() {
        return new Principal() {
            @Override
            public String deviceId() {
                return PersistenceManager.getDatabaseUid();
            }
        };
    }

    @Override
    public LastSync lastSync() {
        // A missing timestamp means no sync was ever recorded, and the method then returns null
        // rather than a LastSync.
        final Long ls = MT.properties().getAsLong("last_sync");
        final String st = MT.properties().getAsString("last_sync_status");
        if (ls != null) {
            return new LastSync() {
                @Override
                public Long time() {
                    return ls;
                }

                @Override
                public StatusCode status() {
                    // An absent status makes valueOf throw, as does an unknown name; either case
                    // is caught and reported as SYNC_FAILED.
                    try {
                        return StatusCode.valueOf(st);
                    } catch (Throwable e) {
                    }

                    return StatusCode.SYNC_FAILED;
                }
            };

        }

        return null;
    }

    @Override
    public long count(Class type) throws XSyncException {
        return adapter(type).count(type);
    }

    @Override
    public List<XSyncItem> allItems(Class type) throws XSyncException {
        return adapter(type).allItems(type);
    }

    @Override
    public List<XSyncItem> allItems(Class type, int offset, int limit) throws XSyncException {
        return adapter(type).allItems(type, offset, limit);
    }

    @Override
    public XSyncItem findObject(Class type, XSyncItem.Uid uid) throws XSyncException {
        return adapter(type).findObject(type, uid);
    }

    /**
     * The adapter is chosen from the content's runtime class, so the item's content must be
     * non-null.
     */
    @Override
    public XSyncItem save(XSyncItem other) throws XSyncException {
        return adapter(other.content().getClass()).save(other);
    }

    @Override
    public void update(XSyncItem other) throws XSyncException {
        adapter(other.content().getClass()).update(other);
    }

    @Override
    public void delete(XSyncItem other) throws XSyncException {
        adapter(other.content().getClass()).delete(other);
    }

    @Override
    public void setGuid(Object guid, XSyncItem other) throws XSyncException {
        Class type = other.content().getClass();
        Field idField = identityField(type);

        try {
            if (idField.getType().equals(String.class)) {
                idField.set(other.content(), guid);
            } else if (idField.getType().isPrimitive() && "long".equals(idField.getType().getSimpleName())) {
                if (guid instanceof String) {
                    idField.set(other.content(), Long.parseLong((String) guid));
                } else {
                    idField.set(other.content(), guid);
                }
            } else {
                throw new XSyncException("Unsupported identity type");
            }
        } catch (IllegalAccessException e) {
            throw new XSyncException(e.getMessage(), e);
        }


    }

    @Override
    public Object getGuid(XSyncItem other) throws XSyncException {
        return getGuid(other.content());
    }

    @Override
    public Object getGuid(Object object) throws XSyncException {
        Class type = object.getClass();
        Field idField = identityField(type);

        try {
            return idField.get(object);
        } catch (IllegalAccessException e) {
            throw new XSyncException(e.getMessage(), e);
        }
    }

    protected Field identityField(Class type) throws XSyncException {
        Field idField = idMap.get(type);
        if (idField != null)
            return idField;

        Iterator<Field> it = ReflectionUtil.fieldIterator(type);

        while (it.hasNext() && idField == null) {
            Field f = it.next();
            if (f.getAnnotation(Id.class) != null) {
                idField = f;
            }
        }

        if (idField != null) {
            idMap.put(type, idField);
            return idField;
        } else {
            throw new XSyncException("Id field not found");
        }
    }

    /**
     * The Uid is the guid's string form, so 42L and "42" map to the same Uid.
     */
    @Override
    public XSyncItem.Uid guidToUid(Object guid, Class type) throws XSyncException {
        return new UidImpl(guid.toString());
    }

    /**
     * Stamps the current time, so lastSync reports when the outcome was recorded, not when the
     * sync began.
     */
    private void saveLastSync(boolean failed) {
        MT.properties().set("last_sync", System.currentTimeMillis());
        MT.properties().set("last_sync_status", failed ? StatusCode.SYNC_FAILED.name() : StatusCode.OK.name());
    }

    @Override
    public void commit() throws XSyncException {
        // The success status is written before the transaction is marked successful, so it is
        // committed together with the synced data.
        saveLastSync(false);
        MT.db().setTransactionSuccessful();
        MT.db().endTransaction();
        session.close();
    }

    @Override
    public void rollback() throws XSyncException {
        // Ending the open transaction without marking it successful discards the synced changes on
        // Android SQLite. The failure status is then written inside a separate transaction that is
        // marked successful. The session is closed even if any of these steps throws.
        try {
            MT.db().endTransaction();

            MT.db().beginTransaction();
            saveLastSync(true);
            MT.db().setTransactionSuccessful();
            MT.db().endTransaction();
        } finally {
            session.close();
        }
    }

    @Override
    public void cancel() throws XSyncException {
        // Any error from ending the transaction is swallowed, and nothing is marked successful, so
        // pending changes are not committed; only the session close may still throw.
        try {
            MT.db().endTransaction();
        } catch (Throwable t) {
        }
        session.close();
    }

    /**
     * Types with no registered adapter use the shared default adapter.
     */
    private TypeAdapter adapter(Class type) {
        if (adapters.get(type) == null) {
            return defAdapter;
        } else {
            return adapters.get(type);
        }
    }


}
