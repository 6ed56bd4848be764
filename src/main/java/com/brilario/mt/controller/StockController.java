/*
 * Controller for stock list documents, kept as a lazily created singleton, that edits lines of the
 * inherited document by ware id. typeVariant supplies an MTStock as the document type. Both edit
 * methods search allItems, keep itemsMap and the document's item list in step, and call touch
 * after a change.
 */
package com.brilario.mt.controller;

import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTListDocument;
import com.brilario.mt.dom.MTStock;

public class StockController extends ListDocumentController {

	private static StockController inst;

	protected MTListDocument typeVariant() {
		return new MTStock();
	}
	
	protected StockController() {
	}
	
	public static StockController getInst() {
		if (inst == null) {
			inst = new StockController();
		}
		return inst;
	}

	/**
	 * Sets the quantity on the matching line, and adds the line to itemsMap and the document only
	 * when itemsMap lacks it, so repeated calls do not duplicate it.
	 */
	public void manageLine(String wareId, float quantity) throws ObjectNotFondException {
		if (status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
			throw new IllegalStateException("Invalid status " + status.name());
		}
		boolean notFound = true;
		f: for (MTLine line : allItems) {
			if (line.getWare().getWareId().equals(wareId)) {
				line.setQuantity(quantity);
				if (itemsMap.get(wareId) == null) {
					itemsMap.put(wareId, line);
					((MTListDocument) document).getItems().add(line);
				}
				notFound = false;
				break f;
			}
		}
		if (notFound) throw new ObjectNotFondException();
		touch();
	}

	/**
	 * Unlike manageLine, this keeps the line in allItems, so manageLine can add it back later.
	 */
	public void removeLine(String wareId) throws ObjectNotFondException {
		if (status == ControllerStatus.NOT_INITIALIZED || status == ControllerStatus.ERROR) {
			throw new IllegalStateException("Invalid status " + status.name());
		}

		boolean notFound = true;
		f: for (MTLine line : allItems) {
			if (line.getWare().getWareId().equals(wareId)) {
				itemsMap.remove(wareId);
				((MTListDocument) document).getItems().remove(line);
				notFound = false;
				break f;
			}
		}
		if (notFound) throw new ObjectNotFondException();
		touch();
	}

}
