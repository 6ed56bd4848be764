package com.brilario.core.xsync.core;

/**
 * Type of command
 */
public enum CmdType {
    /**
     * Item add command type
     */
    ADD,

    /**
     * Item update command type
     */
    UPDATE,

    /**
     * Item delete command type
     */
    DELETE
}
