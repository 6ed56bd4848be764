/*
 * Per-session access to mapped entities: turning cursor rows into objects, loading by id,
 * reloading, starting queries, and clearing or closing the session.
 */
package com.brilario.android.persistence;

import android.database.Cursor;

public interface Session {
    <T> T bind(Class<T> clazz, Cursor cursor) throws PersistenceException;

    <T> T bind(Class<T> clazz, Cursor cursor, MappingOptions options);

    <T> T find(Class<T> clazz, Object id) ;

    <T> T find(Class<T> clazz, Object id, MappingOptions options);

    <T> T refresh(T object);

    <T> ObjectsFilter<T> query(Class<T> clazz);


    void clear();

    void close();
}
