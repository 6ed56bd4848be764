/*
 * Read-only holder of main-page summary figures: retail counts, undelivered documents, last sync
 * time, sync failure flag and unread message count, all fixed by the constructor and exposed only
 * through getters.
 */
package com.brilario.mt.controller;

import java.util.Date;

public class MainPageBean {
	private long totalRetails;
	private long todayRetails;
	private long undeliveredDocuments;
	/**
	 * Stored as passed and may be null; getLastSync returns this same Date object.
	 */
	private Date lastSync;
	private boolean syncFailed;
	private long unreadMessageQty;

	public MainPageBean(long totalRetails, long todayRetails, long undeliveredDocuments, Date lastSync, boolean syncFailed, long unreadMessageQty) {
		super();
		this.totalRetails = totalRetails;
		this.todayRetails = todayRetails;
		this.undeliveredDocuments = undeliveredDocuments;
		this.lastSync = lastSync;
		this.syncFailed = syncFailed;
		this.unreadMessageQty = unreadMessageQty;
	}
	public long getTotalRetails() {
		return totalRetails;
	}
	public long getTodayRetails() {
		return todayRetails;
	}
	public long getUndeliveredDocuments() {
		return undeliveredDocuments;
	}
	public Date getLastSync() {
		return lastSync;
	}
	public boolean isSyncFailed() {
		return syncFailed;
	}
	public long getUnreadMessageQty() {
		return unreadMessageQty;
	}
	
}
