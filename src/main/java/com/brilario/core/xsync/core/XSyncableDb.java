package com.brilario.core.xsync.core;

/**
 * Marks class as one of XSync database entities
 */
public interface XSyncableDb {

}
