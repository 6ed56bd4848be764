package com.brilario.core.xsync.core;

import java.util.List;

/**
 * Generic storage interface
 */
public interface XSyncProvider {

    /**
     * Both facades call sequence() when they are built, so its classes must be known before a
     * parser or serializer is created. findObject is called while parsing references.
     */
    Object getGuid(XSyncItem syncObject) throws XSyncException;

    Object getGuid(Object o) throws XSyncException;

    void setGuid(Object o, XSyncItem syncObject) throws XSyncException;

    /**
     * Converts a storage id of the given class into the uid form used by findObject.
     */
    XSyncItem.Uid guidToUid(Object guid, Class aClass) throws XSyncException;

    /**
     * Number of stored objects of the class; can bound paging with allItems(clazz, first, max).
     */
    long count(Class clazz) throws XSyncException;

    /**
     * Returns all objects by class.
     */
    List<XSyncItem> allItems(Class clazz) throws XSyncException;

    /**
     * Returns limited list of objects
     *
     * @param clazz         class name of objects
     * @param firstResultIdx the position of the first result, or zero if none
     * @param maxResults    maximum number of results (no limit if negative or zero)
     * @return List of XSyncItem objects
     * @throws XSyncException
     **/
    List<XSyncItem> allItems(Class clazz, int firstResultIdx, int maxResults) throws XSyncException;

    /**
     * Saves object and it's dependers to storage and returns sync object
     *
     * @param object to save
     * @return syncItem
     * @throws XSyncException
     */
    XSyncItem save(XSyncItem object) throws XSyncException;

    /**
     * Finds object in storage by unique identifiers
     *
     * @param oClazz class of object to find
     * @param uid    uids
     * @return object of null if not found
     * @throws XSyncException
     */
    XSyncItem findObject(Class oClazz, XSyncItem.Uid uid) throws XSyncException;

    /**
     * Updates object
     *
     * @param o object with updated content
     * @throws XSyncException
     */
    void update(XSyncItem o) throws XSyncException;

    /**
     * Deletes object
     *
     * @param o object to delete
     * @throws XSyncException
     */
    void delete(XSyncItem o) throws XSyncException;

    /**
     * Commits current transaction
     *
     * @throws XSyncException
     */
    void commit() throws XSyncException;


    /**
     * Rollback current transaction
     *
     * @throws XSyncException
     */
    void rollback() throws XSyncException;


    /**
     * Cancels sync session
     *
     * @throws XSyncException
     */
    void cancel() throws XSyncException;

    /**
     * Return sequence of classes defines sync transactions sequence
     *
     * @return sequence of classes
     */
    Class[] sequence();

    /**
     * Current session actor
     *
     * @return Principal
     */
    Principal principal();

    /**
     * Last data sync with current entity
     *
     * @return LastSync
     */
    LastSync lastSync();

}
