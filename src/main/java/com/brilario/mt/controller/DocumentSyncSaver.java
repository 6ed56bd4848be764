package com.brilario.mt.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brilario.android.activity.ProgressListener;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.dom.MTDocument;

/**
 * Keeps the stored copy of the document open in an editor in step with it. The editor's controller
 * marks changes (modified) and asks for saves; a save writes the whole document through
 * MTController.saveDocumentSynchronous when it changed, or only its status when just that
 * changed. Progress and errors go to the background listener of the screen in front.
 */
public class DocumentSyncSaver {

	/**
	 * A controller that keeps further documents beside its own (the order's stock) saves them
	 * here, after its document is written.
	 */
	public static interface PersistListener {
		/** After the whole document was written. */
		void onAfterSaveDocument() throws Exception;

		/** After the document's status was written, alone or with the whole document. */
		void onAfterSaveDocumentState() throws Exception;
	}

	private static DocumentSyncSaver inst;

	public static synchronized DocumentSyncSaver getInst() {
		if (inst == null) {
			inst = new DocumentSyncSaver();
		}
		return inst;
	}

	private final Object saveLock = new Object();
	private volatile MTDocument document;
	private volatile PersistListener persistListener;
	private volatile ProgressListener<Void> backgroundListener;
	private volatile boolean changed = false;
	private volatile boolean saved = false;
	private volatile boolean showToast = true;
	// the status the stored copy has; null while nothing is stored
	private volatile MTDocument.STATUS storedStatus;

	private DocumentSyncSaver() {
	}

	/**
	 * A new editing session: nothing changed yet.
	 */
	public void setDocument(MTDocument document) {
		synchronized (saveLock) {
			this.document = document;
			changed = false;
			saved = false;
			storedStatus = document != null && document.getDocumentId() != null ? document.getStatus() : null;
		}
	}

	public MTDocument getDocument() {
		return document;
	}

	public void setPersistListener(PersistListener persistListener) {
		this.persistListener = persistListener;
	}

	public ProgressListener<Void> getBackgroundListener() {
		return backgroundListener;
	}

	public void setBackgroundListener(ProgressListener<Void> backgroundListener) {
		this.backgroundListener = backgroundListener;
	}

	public void setShowToast(boolean showToast) {
		this.showToast = showToast;
	}

	public void modified() {
		changed = true;
		saved = false;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isSaved() {
		return saved && !changed;
	}

	/**
	 * Writes the document if it changed (or always, with force); an unchanged document whose
	 * status differs from the stored one gets only its status written. Errors are not thrown:
	 * they go to the background listener, or to a toast when no screen listens.
	 */
	public void saveSynchronous(boolean force) {
		ProgressListener<Void> l = backgroundListener;
		if (l != null) {
			l.onStart(null);
		}
		try {
			boolean wrote;
			synchronized (saveLock) {
				wrote = save(force);
			}
			if (wrote && showToast) {
				toast(R.string.document_saved);
			}
			if (l != null) {
				l.onEnd(null);
			}
		} catch (Exception e) {
			Log.e("ASSISTEX", "Unable to save document", e);
			if (l != null) {
				l.onException(null, e);
			} else {
				toast(R.string.error_unable_save_document_in_backgroud);
			}
		}
	}

	private boolean save(boolean force) throws Exception {
		MTDocument doc = document;
		if (doc == null) {
			return false;
		}
		boolean statusChanged = doc.getStatus() != storedStatus;
		if (changed || force || (statusChanged && doc.getDocumentId() == null)) {
			// changes made while writing mark the document changed again
			changed = false;
			try {
				MTController.getInst().saveDocumentSynchronous(doc);
			} catch (Exception e) {
				changed = true;
				throw e;
			}
			storedStatus = doc.getStatus();
			saved = true;
			if (persistListener != null) {
				persistListener.onAfterSaveDocument();
				persistListener.onAfterSaveDocumentState();
			}
			return true;
		} else if (statusChanged) {
			MTController.getInst().saveDocumentStatusSynchronous(doc);
			storedStatus = doc.getStatus();
			saved = true;
			if (persistListener != null) {
				persistListener.onAfterSaveDocumentState();
			}
			return true;
		}
		return false;
	}

	private void toast(final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MT.getContext(), resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
