/*
 * Contract the sync engine uses to count, list, find and write the items of one entity type.
 */
package com.brilario.mt.sync.provider;

import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncItem;

import java.util.List;

public interface TypeAdapter {

    public List<XSyncItem> allItems(Class type) throws XSyncException;

    /**
     * In the implementations here, position is a zero-based row offset and limit is the page size.
     */
    public List<XSyncItem> allItems(Class type, int position, int limit) throws XSyncException;

    public XSyncItem findObject(Class type, XSyncItem.Uid id) throws XSyncException;

    public XSyncItem save(XSyncItem xSyncItem) throws XSyncException;

    public void update(XSyncItem xSyncItem) throws XSyncException;

    public void delete(XSyncItem xSyncItem) throws XSyncException ;

    long count(Class type) throws XSyncException;
}
