package com.brilario.core.xsync.core;

/**
 * One synced entity together with its uid. In XSyncItemImpl, content() and getContent() return the
 * same object.
 */
public interface XSyncItem {

    /*
    * Storage specific representation of global item unique identifier
    * Could be simple type, or map of simple types which corresponds to composite id
    **/
    interface Uid {

        boolean isCompositeUid();

        int hashCode();

        boolean equals(Object o);
    }

    Object content();

    Uid uid();

    Object getContent();

    /**
     * Creation, update and deletion times; boxed, so an unset time is null.
     */
    interface Status {

        Long getCreated();

        void setCreated(Long created);

        Long getUpdated();

        void setUpdated(Long updated);

        Long getDeleted();

        void setDeleted(Long deleted);
    }

    interface ContentStatus {

        Status getStatus();
    }
}
