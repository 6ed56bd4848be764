/*
 * Controls check-list reports through one instance returned by getInst. Creating a report needs a
 * check-list id, given through the three-argument newDocument. prepare then builds an
 * MTCheckReport holding one CheckValue per item parsed from the check list's XML; for a loaded
 * report it indexes the existing values instead. Values are indexed by item id in itemsMap, so
 * setValue can find and update them and mark the report modified.
 */
package com.brilario.mt.controller;

import com.brilario.android.activity.ProgressListener;
import com.brilario.mt.MT;
import com.brilario.mt.dom.CheckValue;
import com.brilario.mt.dom.MTCheckReport;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.bind.BindCheckList;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.dom.bind.BindItem;
import com.brilario.mt.entity.CheckList;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CheckListController extends BaseDocumentController<MTCheckReport> {

	
	/**
	 * Check values keyed by BindItem id, filled by prepare.
	 */
	private HashMap<String, CheckValue> itemsMap = new HashMap<String, CheckValue>();
	private static CheckListController inst = null;
	private LocationStatus locationStatus;
	private String inputType;

	private CheckListController() {
		
	}
	
	/**
	 * Throws NullPointerException when no check-list id has been set, before any background work
	 * starts.
	 */
	@Override
	public void newDocument(String retailId, ProgressListener<Void> listener) {
		// a check list id must be set before a new document is created
		if (checkListId == null) {
			throw new NullPointerException();
		}
		super.newDocument(retailId, listener);
	}
	
	/**
	 * Stores the id on the single instance, so it stays in effect for later two-argument calls.
	 */
	public void newDocument(String retailId, String checkListId, ProgressListener<Void> listener) {
		this.checkListId = checkListId;
		newDocument(retailId, listener);
	}
	
	@SuppressWarnings("unchecked")
	protected void prepare(ProgressListener<Void> listener) throws Exception {
		if (document == null) {
			document = new MTCheckReport();
			((MTCheckReport)document).setDate(new Date());
			((MTCheckReport)document).setNumber(Long.toString(MT.properties().nextDocumentNum()));
			((MTCheckReport)document).setStatus(MTDocument.STATUS.NEW);
			((MTCheckReport)document).setGuid(null);
			((MTCheckReport)document).setRetail(retail);
			((MTCheckReport)document).setCheckList(MT.pm().find(CheckList.class, checkListId));
			if (((MTCheckReport)document).getCheckList() == null) {
				throw new ObjectNotFondException("CheckList not found, id=" + checkListId);
			} else {
				// The XML bytes are decoded with the platform default charset and parsed into
				// BindCheckList; its input type is kept for getInputType.
				BindCheckList checkList = (BindCheckList)BindDocument.getXs().fromXML(new String(((MTCheckReport)document).getCheckList().getXml()));
				this.inputType = checkList.getInputType();
				for (BindItem i : checkList.getItems()) {
					CheckValue v = new CheckValue();
					v.setItem(i);
					((MTCheckReport)document).getValues().add(v);
					itemsMap.put(i.getId(), v);
				}
			}
		} else {
			// Holds the values list's monitor while indexing an existing report.
			synchronized(((MTCheckReport)document).getValues()) {
				for(CheckValue v: ((MTCheckReport)document).getValues()) {
					itemsMap.put(v.getItem().getId(), v);
				}
			}
			this.inputType = document.getCheckList().getInputType();
		}
	}

	/**
	 * Reads the single instance's document under the read lock and returns the values list it
	 * holds.
	 */
	public List<CheckValue> getItems() {
		rLock.lock();
		try {
			return getInst().getDocument().getValues();
		
		} finally {
			rLock.unlock();
		}
	}
	
	/**
	 * Updates the value of one item and marks the report modified; an item id not in itemsMap
	 * raises ObjectNotFondException.
	 */
	public void setValue(BindItem key, String value) throws ObjectNotFondException {
		//ENG: Access is allowed with READY status only
		if(status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
			throw new IllegalStateException("Invalid status " + status.name());
		}
		CheckValue v = itemsMap.get(key.getId());
		if (v == null) {
			throw new ObjectNotFondException(BindItem.class, key.getId());
	    }
		v.setValue(value);
		touch();
	}

	public String getInputType() {
		return inputType;
	}

	private String checkListId;
	
	private enum LocationStatus {
		NOT_DEFINED,
		LOCATING,
		DEFINED
	}
	/**
	 * Creates the single instance lazily on the first call.
	 */
	public static CheckListController getInst() {
		if (inst == null) {
			inst = new CheckListController();
		}
		return inst;
	}
}
