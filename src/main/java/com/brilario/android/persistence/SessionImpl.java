/*
 * Session that maps cursor rows onto entity instances by reflection and keeps an identity cache
 * keyed by id and class. find consults the cache, otherwise runs the select built by the
 * persistence manager and binds the first row, caching the result; refresh evicts an entry so find
 * reloads it. Many-to-one fields are resolved through find, so related objects share the same
 * cache, and close clears it and removes the session from the manager's list.
 */
package com.brilario.android.persistence;

import static com.brilario.android.persistence.PersistenceManager.db;
import static com.brilario.android.persistence.PersistenceManager.getInst;

import android.database.Cursor;

import com.brilario.android.persistence.PersistenceManager.Metadata;

import java.lang.reflect.Field;
import java.util.HashMap;

class SessionImpl implements Session {
    /**
     * Maps (id, class) to the loaded instance, so repeated finds within one session return the
     * same object.
     */
    HashMap<Entry, Object> cache = new HashMap<Entry, Object>();

    @Override
    public <T> T bind(Class<T> clazz, Cursor cursor) throws PersistenceException {
        return bind(clazz, cursor, new MappingOptions(true, true));
    }

    @Override
    public <T> T bind(Class<T> clazz, Cursor cursor, MappingOptions options) {
        // Reads the cursor's current row as is; callers must already have positioned it, and an
        // exhausted cursor yields null.
        Metadata meta = getInst().classMetadata.get(clazz.getName());
        if (meta == null)
            throw new PersistenceException("Class " + clazz.getName() + " is not Entity ");

        if (cursor.isAfterLast()) return null;
        T res;
        try {
            res = clazz.newInstance();
        } catch (Exception e) {
            throw new PersistenceException(e);
        }

        for (String col : meta.getColumns()) {
            // Column names map to field names through the column alias map, falling back to the
            // column name itself.
            String f = meta.getColumnAlias().get(col) != null ? (String) meta.getColumnAlias().get(col) : col;

            boolean manyToOne = meta.getManyToOne().contains(f);
            boolean lob = meta.getLobs().contains(f);
            int cid;
            try {
                cid = cursor.getColumnIndexOrThrow(col);
            } catch (IllegalArgumentException e) {
                throw new PersistenceException(e);
            }
            Field field = getInst().reflectionProvider.getField(clazz, f);
            try {

                if (!manyToOne) {
                    // Non-lob fields are always copied; lob fields are copied only when isLazyBlod
                    // returns true.
                    if (!lob ||  options.isLazyBlod()) {
                        Object val = getInst().getAsObject(cursor, cid, field.getType());
                        getInst().reflectionProvider.writeField(res, f, val, clazz);
                    }
                } else if (options.isLazyManyToOne()) {
                    Object val;
                    // The stored key is read as String, int or long to match the referenced
                    // entity's id type, then resolved through find, which may hit the cache.
                    Class<?> idType = getInst().classMetadata.get(field.getType().getName()).getIdField().getType();
                    if (idType.equals(String.class))
                        val = cursor.getString(cid);
                    else if (idType.equals(Integer.class) || idType.equals(int.class))
                        val = cursor.getInt(cid);
                    else
                        val = cursor.getLong(cid);
                    Object obj = null;
                    if (val != null) obj = find(field.getType(), val);
                    getInst().reflectionProvider.writeField(res, f, obj, clazz);
                }

                // When the id field is itself a many-to-one column, the raw key is also written to
                // the field named by the column.
                if (meta.getIdField().getName().equals(col) && manyToOne) {
                    Object val = getInst().getAsObject(cursor, cid, meta.getIdField().getType());
                    getInst().reflectionProvider.writeField(res, col, val, clazz);
                }

            } catch (Exception e) {
                throw new PersistenceException(e);
            }
        }
        return res;
    }

    @Override
    public <T> T find(Class<T> clazz, Object id) {
        return find(clazz, id, new MappingOptions(true, true));
    }

    @Override
    public <T> T find(Class<T> clazz, Object id, MappingOptions options) {
        Metadata meta = getInst().classMetadata.get(clazz.getName());
        if (meta == null)
            throw new PersistenceException("Class is not Entity");

        // A cached instance is returned without touching the database, so later changes in the
        // database are not seen until refresh or clear.
        if (cache.get(new Entry(id, clazz)) != null)
            return (T) cache.get(new Entry(id, clazz));

        // The id is bound as the select's single string argument.
        Cursor cursor = db().rawQuery(getInst().createSelect(meta), new String[]{id.toString()});
        try {
            cursor.moveToFirst();

            if (cursor.isAfterLast()) return null;

            T res = bind(clazz, cursor, options);
            cache.put(new Entry(id, clazz), res);
            return res;

        } finally {
            cursor.close();
        }
    }

    @Override
    public <T> T refresh(T object) {
        Metadata meta = getInst().classMetadata.get(object.getClass().getName());
        if (meta == null)
            throw new PersistenceException("Class is not Entity");

        // cache entries are keyed by id, not by the object itself
        Object id = getInst().getId(object);
        if (cache.get(new Entry(id, object.getClass())) != null)
            cache.remove(new Entry(id, object.getClass()));

        return (T) find(object.getClass(), id);
    }

    @Override
    public <T> ObjectsFilter<T> query(Class<T> clazz) {
        return new ObjectsFilter<T>(clazz, this);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void close() {
        clear();
        getInst().sessions.remove(this);
    }

    private static class Entry {
        Object id;
        Class type;

        private Entry(Object id, Class clazz) {
            this.id = id;
            this.type = clazz;
        }

        @Override
        public boolean equals(Object o) {
            Entry entry = (Entry) o;
            return entry.id.equals(id) && entry.type.equals(type);
        }

        @Override
        public int hashCode() {
            // Combines class and id hashes so the same id under different entity classes lands in
            // different entries.
            return type.hashCode() * 31 + id.hashCode();
        }
    }
}
