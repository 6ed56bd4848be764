/*
 * Holds one document of type T for editing, together with its retail outlet and a status that
 * gates access. newDocument and loadDocument run on MTController's worker and take the write lock.
 * They reset the status, call the subclass's prepare through setDocumentSynchronous, and hand the
 * result to the static DocumentSyncSaver shared by all controllers; they then set READY and notify
 * the OnInitListeners. Getters and setters check the status under the read lock, and each edit
 * calls touch so the saver records a change. save and the attachment methods persist through that
 * saver on the worker and report back through ProgressListener callbacks.
 */
package com.brilario.mt.controller;

import android.util.Log;

import com.brilario.android.activity.ProgressListener;
import com.brilario.mt.MT;
import com.brilario.mt.dom.MTCustomAttrValue;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.DocumentAttachment;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.sync.preferences.CustomAttr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseDocumentController<T>{
	/**
	 * Lifecycle of the controller: NOT_INITIALIZED while a document is being set up, READY once
	 * prepare succeeded, and ERROR after a failure. The status-checked accessors refuse to work
	 * unless READY.
	 */
	public static enum ControllerStatus{
		NOT_INITIALIZED,
		READY,
		ERROR
	}
	/**
	 * A single saver from DocumentSyncSaver.getInst(), held statically, so every controller
	 * subclass hands its document, persist listener and background listener to the same object.
	 */
	private static DocumentSyncSaver syncSaver = DocumentSyncSaver.getInst();
	protected ControllerStatus status = ControllerStatus.NOT_INITIALIZED;
	protected T document;
	protected Retail retail = null;
	/**
	 * The write lock guards document setup in newDocument and loadDocument; the read lock is taken
	 * around the status checks in the accessors.
	 */
	ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	protected Lock rLock = rwLock.readLock();
	protected Lock wLock = rwLock.writeLock();
	
	/**
	 * A synchronized list still needs its own monitor for iteration, which is why newDocument and
	 * loadDocument loop inside synchronized(onInitListeners).
	 */
	protected final List<OnInitListener> onInitListeners = Collections.synchronizedList(new ArrayList<OnInitListener>());

	/**
	 * Custom attribute values keyed by attribute id; writeCustomVal and getCustomVal look ids up
	 * here.
	 */
	protected HashMap<String, MTCustomAttrValue> mtCustomValuesMap = new HashMap<String, MTCustomAttrValue>();
	/**
	 * Maps a stored value of a list-type attribute to the label shown for it.
	 */
	protected HashMap<String, String> mtCustomListItems = new HashMap<String, String>();
	/**
	 * Attribute metadata keyed by attribute id; its type decides in getCustomVal whether the label
	 * or the raw value is returned.
	 */
	protected HashMap<String, CustomAttr> listDocAttributesMetaInfo = new HashMap<String, CustomAttr>();

	public T getDocument() throws IllegalStateException {
		//ENG: Access is allowed with any status
		return document;
	}

	protected void setControllerStatus(ControllerStatus status) {
		Log.d("ASSISTEX", "set controller status to " + status.toString() + " from class " + this.getClass().getName());
		this.status = status;
	}

	/**
	 * Starts a blank document for the given retail id on MTController's worker. The listener gets
	 * onStart, then either onEnd followed by the OnInitListeners, or onException. An unknown
	 * retail id reports ObjectNotFondException and leaves the status NOT_INITIALIZED, without
	 * onEnd.
	 */
	public void newDocument(final String retailId, final ProgressListener<Void> listener) {
		Log.d("ASSISTEX", "Enter to newDocument");
		MTController.getInst().run(new Runnable() {
			
			@Override
			public void run() {
				try {
					listener.onStart(null);
					try {
						Log.d("ASSISTEX", "wait write lock");
						wLock.lock();
						Log.d("ASSISTEX", "write lock");
						// Resetting before setup makes the status-checked accessors reject calls
						// while the document is being replaced.
						setControllerStatus(ControllerStatus.NOT_INITIALIZED);
						retail = MT.pm().find(Retail.class, retailId);
						if (retail == null) {
							listener.onException(null, new ObjectNotFondException("Retail not found, id=" + retailId));
							return;
						} else {
							// A null document tells the subclass's prepare to build a new one.
							setDocumentSynchronous(null, listener);
							// setDocumentSynchronous reports its own failures to the listener and
							// sets ERROR, so returning here skips READY and onEnd; the finally
							// still releases the lock.
							if (status == ControllerStatus.ERROR) {
								return;
							}
							setControllerStatus(ControllerStatus.READY);
							MTController.getInst().setLocationStatus(MTController.LocationStatus.NOT_REQUIRED);
						}
					} finally {
						Log.d("ASSISTEX", "write unlock");
						wLock.unlock();
					}
					listener.onEnd(null);
					synchronized(onInitListeners) {
						for(OnInitListener listener: onInitListeners) {
							listener.onInit();
						}
					}
				} catch(Exception e) {
					// Any exception, including one thrown from the listener's callbacks, marks the
					// controller ERROR and is passed to onException.
					setControllerStatus(ControllerStatus.ERROR);
					listener.onException(null, e);
				} finally {
					Log.d("ASSISTEX", "Exit from newDocument");
				}
			}
		});
	}

	/**
	 * Loads a stored document by id on the worker and prepares it the same way as newDocument,
	 * taking the retail from the loaded document.
	 */
	public void loadDocument(final long documentId, final ProgressListener<Void> listener) {
		Log.d("ASSISTEX", "Enter to loadDocument");
		MTController.getInst().run(new Runnable() {
			
			@Override
			public void run() {
				try {
					listener.onStart(null);
					try {
						wLock.lock();
						setControllerStatus(ControllerStatus.NOT_INITIALIZED);
		                Document doc = MT.pm().find(Document.class, documentId);
						// The second argument is true only when a stored Document row exists and
						// its status is other than NEW.
						document = (T)MTController.getInst().loadDocumentSynchronous(documentId, doc != null && doc.getStatus() != MTDocument.STATUS.NEW.ordinal());
						retail = ((MTDocument)document).getRetail();
						setDocumentSynchronous(document, listener);
						if (status == ControllerStatus.ERROR) {
							return;
						}
						setControllerStatus(ControllerStatus.READY);
					} finally {
						wLock.unlock();
					}
					listener.onEnd(null);
					synchronized(onInitListeners) {
						for(OnInitListener listener: onInitListeners) {
							listener.onInit();
						}
					}
				} catch(Exception e) {
					setControllerStatus(ControllerStatus.ERROR);
					listener.onException(null, e);
				} finally {
					Log.d("ASSISTEX", "Exit from loadDocument");
				}
			}
		});
	}

	/**
	 * Saves the current document through the shared saver on the worker; the listener may be null.
	 * With changeStatus, the status is set first on the calling thread, from
	 * MTController.nextStatusForSend applied to the stored row, or to null when the document has
	 * no id yet. Throws IllegalStateException unless READY.
	 */
	public void save(final boolean changeStatus, final ProgressListener<Void> listener) {
		Log.d("ASSISTEX", "Enter to save document");
		if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
			throw new IllegalStateException("Invalid status " + status.name());
		}
		if (changeStatus){
			com.brilario.mt.entity.Document d = document == null || ((MTDocument)document).getDocumentId()==null?null: MT.pm().find(com.brilario.mt.entity.Document.class, ((MTDocument)document).getDocumentId());
			((MTDocument)document).setStatus(MTController.getInst().nextStatusForSend(d));
		}
		// The saver's current background listener is captured here so it can be put back after
		// this save.
		final ProgressListener<Void> background = syncSaver.getBackgroundListener();
		MTController.getInst().run(new Runnable() {			
			
			@Override
			public void run() {
				if (listener != null) {
					listener.onStart(null);
					// Temporarily wraps the background listener so save errors reach both it
					// (through super) and this call's listener; the finally restores the original
					// even if saveSynchronous throws.
					syncSaver.setBackgroundListener(new ProgressListener<Void>(background) {

						@Override
						public void onException(Void result, Throwable e) {
							super.onException(result, e);
							if (listener != null) {
								listener.onException(null, e);
							}
						}
					});
				}
				try {
					syncSaver.saveSynchronous(false);
				} finally {
					syncSaver.setBackgroundListener(background);
				}
				if (listener != null) {
					listener.onEnd(null);
				}
			}
		});
	}

	/**
	 * Goes straight to the document without a status check, so a document must be set.
	 */
	public List<MTCustomAttrValue> getCustomValues() { 
			return ((MTDocument)document).getCustomAttrs();
	}
	
	/**
	 * Returns null when no metadata is loaded or the id is unknown.
	 */
	public CustomAttr getCustomAttributeMetaInfo(String customAttrId){
		if(listDocAttributesMetaInfo==null||listDocAttributesMetaInfo.isEmpty()){
			return null;
		}else {
			return listDocAttributesMetaInfo.get(customAttrId);
		}
		
	}
	
	/**
	 * Sets the raw value of a custom attribute and its visible label, then marks the document
	 * modified. The label is null unless the value is a key of mtCustomListItems. The id must be
	 * present in mtCustomValuesMap.
	 */
	public void writeCustomVal(String customAttrId, String value){
		try {
			rLock.lock();
			if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
				throw new IllegalStateException("Invalid status " + status.name());
			}
		} finally {
			rLock.unlock();
		}
		MTCustomAttrValue mtCustomAttrValue = mtCustomValuesMap.get(customAttrId);
		mtCustomAttrValue.setValue(value);
		mtCustomAttrValue.setVisibleValue(mtCustomListItems.get(value));
		touch();
	}
	
	/**
	 * Returns the display text for a custom attribute. For a type equal to "select", ignoring
	 * case, the stored value is mapped to its label: value "3" with items {"3" -> "Large"} gives
	 * "Large", and an unmapped value gives "". Any other type returns the raw value. Metadata and
	 * a value must both exist for the id.
	 */
	public String getCustomVal(String customAttrId){
		try {
			rLock.lock();
			if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
				throw new IllegalStateException("Invalid status " + status.name());
			}
		} finally {
			rLock.unlock();
		}
		MTCustomAttrValue customVal = mtCustomValuesMap.get(customAttrId);
		CustomAttr customAttrMeta = listDocAttributesMetaInfo.get(customAttrId);
		if("select".equals(customAttrMeta.getType().toLowerCase())){
			if(mtCustomListItems.get(customVal.getValue())!=null){
				return mtCustomListItems.get(customVal.getValue());
			}else{
				return "";
			}
		}else{
			return customVal.getValue();
		}
	}

	/**
	 * Puts the document back to NEW and saves it through MTController, without the status check
	 * the other methods use.
	 */
	public void cancelDocSend(ProgressListener<Void> listener) {
		MTDocument doc = (MTDocument) getDocument();
		doc.setStatus(MTDocument.STATUS.NEW);
		MTController.getInst().saveDocument(doc,listener);
	}
	
	public boolean isInitialized() {
		return status == ControllerStatus.READY;
	}
	
	/**
	 * Delivers the document's attachment ids. A bad status is reported through onException rather
	 * than thrown. A document with no id yet ends at once with an empty list, without onStart.
	 */
	public void attachmentIds(final ProgressListener<List<Long>> listener) {
		try {
			rLock.lock();
			if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
				listener.onException(null, new IllegalStateException("Invalid status " + status.name()));
				return;
			}
		} finally {
			rLock.unlock();
		}
		if (document != null && ((MTDocument)document).getDocumentId() != null) {
			MTController.getInst().attachmentIdsList(((MTDocument)document).getDocumentId(), listener);
		} else {
			listener.onEnd(Collections.<Long>emptyList());
		}
	}
	
	/**
	 * Adds a file as an attachment, saving the document first so it has an id; the saver gets true
	 * only when no id exists yet. If the id is still missing after the save, a ControllerException
	 * names both this controller's document and the saver's. A bad status throws
	 * IllegalStateException whose message carries heap figures, the file, the document and the
	 * retail.
	 */
	public void addAttachment(final File src, final String contentType, final String annotation, final ProgressListener<DocumentAttachment> listener)  {
		if(status != ControllerStatus.NOT_INITIALIZED && status != ControllerStatus.ERROR) {
			MTController.getInst().run(new Runnable() {			
				@Override
				public void run() {
					listener.onStart(null);
					try {
						syncSaver.saveSynchronous(((MTDocument)document).getDocumentId() == null);
						if (((MTDocument)document).getDocumentId() != null) {
							Document doc = MT.pm().find(Document.class, ((MTDocument)document).getDocumentId());
							DocumentAttachment a = MTController.getInst().addAttachmentSynchronous(doc, src, contentType, annotation);
							listener.onEnd(a);
						} else {
							throw new ControllerException("Save error: documentId = " + ((MTDocument)document).getDocumentId() 
									+ ", f.documentId=" + syncSaver.getDocument().getDocumentId() 
									+ ", this.document=" + document + ", f.document=" + syncSaver.getDocument());
						}
					} catch(Exception e) {
						listener.onException(null, e);
					}
				}
			});
		} else {
			StringBuilder builder = new StringBuilder();
			// A file with an empty name prints as "none".
			builder.append("Last image file: " + (src.getName().equals("") ? "none" : src) + "\n");
			builder.append("Heap size: " + java.lang.Runtime.getRuntime().totalMemory() + "\n");
			builder.append("Max heap size: " + java.lang.Runtime.getRuntime().maxMemory() + "\n");
			builder.append("Heap free size: " + java.lang.Runtime.getRuntime().freeMemory() + "\n");
			builder.append("Listener is not null: " +  Boolean.toString(listener != null));
			if (document != null) {
				MTDocument doc = (MTDocument)document;
				builder.append("DocInfo:\n");
				builder.append(doc.toString());
			} else {
				builder.append("Document is null!\n");
			}
			if (retail != null) {
				builder.append("RetailInfo:\n");
				builder.append(retail.toString());
			} else {
				builder.append("Retail in controller is null!O_o");
			}
			throw new IllegalStateException("Invalid status " + status.name() + "\n" + builder.toString());
		}
	}
	
	/**
	 * Replaces an attachment's file, or adds a new attachment when the id is unknown or belongs to
	 * another document. For example, attachment 7 linked to document 3 is ignored while this
	 * document is 5, and a fresh attachment is added to 5. A missing stored document is reported
	 * to onException.
	 */
	public void replaceAttachment(final long attachmentId, final File src, final String contentType, final String annotation, final ProgressListener<DocumentAttachment> listener)  {
		if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
			throw new IllegalStateException("Invalid status " + status.name());
		}
		MTController.getInst().run(new Runnable() {			
			@Override
			public void run() {
				listener.onStart(null);
				try {
					syncSaver.saveSynchronous(true);
					DocumentAttachment a = MT.pm().find(DocumentAttachment.class, attachmentId);
					Document doc = MT.pm().find(Document.class, ((MTDocument)document).getDocumentId());
					if (doc == null) {
					    throw new NullPointerException("Document not found");
					}
					if (a != null && a.getDocument().getDocumentId() != doc.getDocumentId()) {
						a = null;
					}
					if (a == null) {
						a = MTController.getInst().addAttachmentSynchronous(doc, src, contentType, annotation);
					} else {
						a = MTController.getInst().replaceAttachmentSynchronous(a, src);
					}
					listener.onEnd(a);
				} catch(Exception e) {
					listener.onException(null, e);
				}
			}
		});
	}
	
	/**
	 * Returns null when no document is set.
	 */
	public String getNote() {
		try {
			rLock.lock();
			if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
				throw new IllegalStateException("Invalid status " + status.name());
			}
		} finally {
			rLock.unlock();
		}
		return document == null ? null : ((MTDocument)document).getNote();
	}

	/**
	 * Changes the note and marks the document modified.
	 */
	public void setNote(String note) {
		try {
			rLock.lock();
			if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
				throw new IllegalStateException("Invalid status " + status.name());
			}
		} finally {
			rLock.unlock();
		}
		((MTDocument)document).setNote(note);
		touch();
	}
	
	/**
	 * Reports whether val matches query at a word start. Both strings are lowercased, split on the
	 * listed punctuation (spaces are not delimiters), and their tokens rejoined with single
	 * spaces. "Coca-Cola 0.5L" becomes "coca cola 0 5l", so "cola" matches through " cola" while
	 * "ola" does not. A null query, or one made only of punctuation or spaces, matches everything.
	 */
	protected boolean search(String query, String val) {
		if (query == null) {
			return true;
		}
		val = val.toLowerCase();
		StringTokenizer st = new StringTokenizer(val, "{}?'\"\\/-+=*#№@:;.,!()");
		StringBuilder b = new StringBuilder();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (!token.isEmpty() && !" ".equals(token)) {
				b.append(token.trim()).append(" ");
			}
		}
		String srcString = b.toString().trim();
		query = query.toLowerCase();
		st = new StringTokenizer(query.toLowerCase(), "{}?'\"\\/-+=*#№@:;.,!()");
		b = new StringBuilder();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (!token.isEmpty() && !" ".equals(token)) {
				b.append(token.trim()).append(" ");
			}
		}
		String q = b.toString().trim();
		return q.trim().length() == 0 || srcString.startsWith(q) || srcString.contains(" " + q); 
	}
	
	/**
	 * Marks the shared saver as modified, refusing unless READY; every edit method here ends with
	 * this call.
	 */
	protected void touch() {
		//ENG: Access is allowed with READY status only
		if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
			throw new IllegalStateException("Invalid status " + status.name());
		}
		syncSaver.modified();
	}
	
	/**
	 * Installs a document and lets the subclass prepare it. The field is assigned before prepare
	 * so that null means a new one is to be built. The saver receives this.document afterwards,
	 * because prepare may replace it. The listener given to prepare forwards only progress and
	 * exceptions, and forwarding progress needs a non-null listener. Any failure sets ERROR.
	 */
	protected void setDocumentSynchronous(T document, final ProgressListener<Void> listener) {
		this.document = document;
		try {
			prepare(new ProgressListener<Void>() {
				
				@Override
				public void onProgress(Void result, int progress) {
					listener.onProgress(result, progress);
				}
		
				@Override
				public void onException(Void result, Throwable e) {
					listener.onException(null, e);
				}
			});
			// Because the saver is shared, a controller that is not a PersistListener clears the
			// listener left by another controller.
			if (this instanceof DocumentSyncSaver.PersistListener) {
				syncSaver.setPersistListener((DocumentSyncSaver.PersistListener)this);
			} else {
				syncSaver.setPersistListener(null);
			}
			syncSaver.setDocument((MTDocument)this.document);
		} catch(Exception e) {
			setControllerStatus(ControllerStatus.ERROR);
			if (listener != null) {
				listener.onException(null, e);
			}
		}
	}
	
	/**
	 * Callback run after newDocument or loadDocument completes without error.
	 */
	public static interface OnInitListener {
		void onInit();
	}

	/**
	 * A listener equal to one already registered is not added again.
	 */
	public void addOnInitListener(OnInitListener listener) {
		int idx = onInitListeners.indexOf(listener);
		if(idx < 0)
			onInitListeners.add(listener);
	}
	public void removeOnInitListener(OnInitListener listener) {
		onInitListeners.remove(listener);
	}

	/**
	 * Called with the document field already set; null there means a new document is to be built,
	 * as in newDocument.
	 */
	protected abstract void prepare(ProgressListener<Void> listener) throws Exception;
	public void setBackgroundListener(ProgressListener<Void> listener) {
		syncSaver.setBackgroundListener(listener);
		
	}
	/**
	 * True only when READY and the saver reports unsaved changes.
	 */
	public boolean isChanged() {
		return status == ControllerStatus.READY && syncSaver.isChanged();
	}
	/**
	 * True only when the status is NOT_INITIALIZED and the saver reports the document saved.
	 */
	public boolean isSaved() {
		return status == ControllerStatus.NOT_INITIALIZED && syncSaver.isSaved();
	}
}
