/*
 * Limits reads to rows whose userManaged flag is false. Because count and both allItems go through
 * createQuery, paging stays consistent with that filter.
 */
package com.brilario.mt.sync.provider;

import com.brilario.android.persistence.ObjectsFilter;
import com.brilario.android.persistence.Session;

public class RetailTaskAdapter extends DefaultTypeAdapter{

    public RetailTaskAdapter(Session session) {
        super(session);
    }

    protected ObjectsFilter createQuery(Class type) {
        return new ObjectsFilter(type).whereEqual("userManaged", false);
    }
}
