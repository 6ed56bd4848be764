/*
 * Base listener whose handlers are all empty; the document-saved, attachment-added,
 * document-deleted and sync-complete callbacks forward to onDbChanged, so overriding that one
 * method reacts to any data change.
 */
package com.brilario.mt.controller;

import com.brilario.mt.entity.Document;

import java.util.List;

public class MTListener {

	public void onDbChanged() {
	}

	public void onDocumentSaved(Document document) {
		onDbChanged();
	}

	public void onAddedAttachment(Document document) {
		onDbChanged();
	}

	public void onDocumentDeleted(Document document) {
		onDbChanged();
	}
	
	public void onSyncComplete() {
		onDbChanged();
	}

	public void onStartSync() {
	}

	public void onSyncError(Throwable e) {
	}

	public void onSyncCanceled() {
	}
	
	public void onSyncProgress(List<SyncProgressBean> transferProgress) {
	}
	public void onLocationStatusChanged() {
	}

}
