/*
 * Holds two constant string tables: one of tag names and one of attribute name=value pairs.
 */
package com.brilario.core.xsync.util;

public class XSyncTokenTable {

	public static final String[] TAGS = new String[] {
		"SyncMsg",
		"Init",
		"DevId",
		"LastSync",
		"SyncType",
		"Version",
		"MsgId",
		"Cmds",
		"Cmd",
		"CmdId",
		"Key",
		"Item",
		"Statuses",
		"Status",
		"Type",
		"Code",
		"Error",
		"Class",
		"Final"
	};

	/**
	 * Each entry joins one attribute name and one of its values with '='.
	 */
	public static final String[] ATTR_STAR_VALUES = new String[] {
		"code=ACCEPTED",
		"code=OK",
		"code=SYNC_FAILED",
		"type=ADD",
		"type=UPDATE",
		"type=DELETE"
	};
}
