/*
 * Outcome values for a sync, as returned by LastSync.status().
 */
package com.brilario.core.xsync.core;

/**
 * Status values enum
 */
@SuppressWarnings("UnusedDeclaration")
public enum StatusCode {
    ACCEPTED,
    OK,
    SYNC_FAILED
}
