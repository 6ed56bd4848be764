package com.brilario.core.xsync.core;

/**
 * Reports when the last data sync ran and its resulting status.
 */
public interface LastSync {
    Long time();

    StatusCode status();
}
