/*
 * Serves the sync engine's reads and writes for one entity type. Counting and listing go through
 * an ObjectsFilter built by createQuery, and each object is wrapped in an XSyncItemImpl whose Uid
 * is the string form of the object's @Id field. Writes go to MT.pm(). Subclasses narrow what is
 * listed by overriding createQuery, or reroute writes by overriding save and update. Besides the
 * session, the only state is the per-class cache of identity fields.
 */
package com.brilario.mt.sync.provider;

import android.database.Cursor;
import android.util.Log;

import com.brilario.android.persistence.ObjectsFilter;
import com.brilario.android.persistence.Session;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.core.xsync.core.UidImpl;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncItem;
import com.brilario.core.xsync.core.XSyncItemImpl;
import com.brilario.core.xsync.util.ReflectionUtil;
import com.brilario.mt.MT;
import com.brilario.mt.entity.DeviceSetting;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DefaultTypeAdapter implements TypeAdapter {

    protected Session session;

    private Map<Class, Field> idMap = new HashMap<Class, Field>();

    public DefaultTypeAdapter(Session session) {
        this.session = session;
    }

    public long count(Class type) throws XSyncException {
        // DeviceSetting is answered with 1 without running any query.
        if (type.equals(DeviceSetting.class)) {
            return 1;
        }
        return createQuery(type).count();
    }

    public List<XSyncItem> allItems(Class type) throws XSyncException {
        List<XSyncItem> result = new LinkedList<XSyncItem>();
        final Iterator iterator = createQuery(type).iterate();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            XSyncItem item = new XSyncItemImpl(
                    new UidImpl(getGuid(o).toString()), o);
            result.add(item);
        }
        iterator.remove();
        return result;
    }

    /**
     * Reads one page, where position is a zero-based row offset. It returns an empty list when
     * position is at or past the row count. Otherwise it binds at most min(count - position,
     * limit) rows from the cursor; for count 10, position 8 and limit 5 that is 2 rows. The cursor
     * is closed in finally even when binding or getGuid throws.
     */
    public List<XSyncItem> allItems(Class type, int position, int limit) throws XSyncException {
        List<XSyncItem> result = new ArrayList<XSyncItem>(limit);
        ObjectsFilter query = createQuery(type);
        final long count = query.count();
        if (position > count - 1) {
            return result;
        }
        final Cursor cursor = query.cursor(position, limit);
        try {
            cursor.moveToFirst();
            final long to = Math.min(count - position, limit);
            for (int i = 0; i < to; i++) {
                Object o = session.bind(type, cursor);
                XSyncItem item = new XSyncItemImpl(
                        new UidImpl(getGuid(o).toString()), o);
                result.add(item);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public XSyncItem findObject(Class type, XSyncItem.Uid id) throws XSyncException {
        Object o = session.find(type, id.toString());
        if (o != null) {
            return new XSyncItemImpl(id, o);
        }
        return null;
    }

    public XSyncItem save(XSyncItem item) throws XSyncException {
        try {
            MT.pm().persist(item.content());
            return item;
        } catch (Throwable e) {
            Log.e("ASSISTEX", item.toString(), e);
            throw new XSyncException(e);
        }
    }

    public void update(XSyncItem item) throws XSyncException {
        try {
            MT.pm().persist(item.content());
        } catch (Throwable e) {
            Log.e("ASSISTEX", item.toString(), e);
            throw new XSyncException(e);
        }
    }

    public void delete(XSyncItem item) throws XSyncException {
        try {
            MT.pm().delete(item.content());
        } catch (Throwable e) {
            Log.e("ASSISTEX", item.toString(), e);
            throw new XSyncException(e);
        }
    }

    protected ObjectsFilter createQuery(Class type) {
        return new ObjectsFilter(type);
    }

    public Object getGuid(Object o) throws XSyncException {
        assert o != null;
        Field f = identityField(o.getClass());
        try {
            assert f != null;
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new XSyncException(e.getMessage(), e);
        }
    }

    protected Field identityField(Class clazz) throws XSyncException {
        Field result = idMap.get(clazz);
        if (result != null) return result;
        Iterator fields = ReflectionUtil.fieldIterator(clazz);
        while (fields.hasNext() && result == null) {
            Field next = (Field) fields.next();
            if (next.getAnnotation(Id.class) != null) {
                result = next;
            }
        }
        if (result == null) {
            throw new XSyncException("Id field not found");
        }
        idMap.put(clazz, result);
        return result;
    }
}
