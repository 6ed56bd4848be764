package com.brilario.core.xsync.core;

// entity for data sync
// for now device based
public interface Principal {

    /**
     * The only identity the sync actor exposes; XSyncProvider.principal() returns it.
     */
    String deviceId();

}
