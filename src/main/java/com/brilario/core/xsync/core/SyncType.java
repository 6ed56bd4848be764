/*
 * Named synchronization modes; in the code shown, Init carries one of them.
 */
package com.brilario.core.xsync.core;

/**
 * Types of synchronization
 */
public enum SyncType {

    SLOW_UPDATE_SERVER,
    SLOW_UPDATE_CLIENT,
    SLOW_TOO_WAY,
    FAST_UPDATE_SERVER,
    FAST_UPDATE_CLIENT

}
