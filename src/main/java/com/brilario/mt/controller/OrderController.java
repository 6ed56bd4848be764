/*
 * Singleton order editor that also keeps a companion stock document holding the retail stock
 * counted per ware. retailStockMap loads the retail's latest stock document into stockMap, using
 * its lines only if it is dated today, or starts a new one. manageLine records a line's retail
 * stock and rebuilds the stock document's items from stockMap. The PersistListener callbacks then
 * save, delete or re-status that stock document. Delivery date and container info live on the
 * MTOrder being edited.
 */
package com.brilario.mt.controller;

import android.database.Cursor;
import android.preference.PreferenceManager;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.util.ExtCalendar;
import com.brilario.mt.MT;
import com.brilario.mt.dom.MTContainerInfo;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTListDocument;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.MTStock;
import com.brilario.mt.entity.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OrderController extends ListDocumentController implements DocumentSyncSaver.PersistListener {
	
	private static OrderController inst;
	/**
	 * Maps a ware id to the line whose retail stock was recorded; it is the only source from which
	 * the stock document's items are rebuilt.
	 */
	private HashMap<String, MTLine> stockMap;

	private MTStock stockDocument;
	/**
	 * Reset only in retailStockMap, so once a stock value changes every later manageLine call
	 * rebuilds the stock items until the next load.
	 */
	private boolean stockChanged = false;
	
	public Date getDeliveryDate(){
		if( status==ControllerStatus.NOT_INITIALIZED || status==ControllerStatus.ERROR){
			throw new IllegalStateException("Invalid status "+status.name());
		}
		return ((MTOrder)this.document).getDeliveryDate();
	}
	
	public void setDeliveryDate(Date deliveryDate){
		if( status==ControllerStatus.NOT_INITIALIZED || status==ControllerStatus.ERROR){
			throw new IllegalStateException("Invalid status "+status.name());
		}
		((MTOrder)document).setDeliveryDate(deliveryDate);
		this.touch();
	}
	
	public void manageLine(String wareId, float quantity, float retailStock) throws Exception{
		if( status==ControllerStatus.NOT_INITIALIZED || status==ControllerStatus.ERROR){
			throw new IllegalStateException("Invalid status "+status.name());
		}
		MTLine line = null;
		// A ware missing from allItems ends in ObjectNotFondException before the base class
		// changes any quantity.
		for( MTLine li : allItems ){
			if( li.getWare().getWareId().equals(wareId) ){
				line = li;
				break;
			}
		}
		if( line!=null  ){
			// A null stored stock counts as a change, so the first value entered for a ware, even
			// 0, is recorded.
			if( line.getRetailStock()==null || line.getRetailStock().floatValue()!=retailStock ){
				line.setRetailStock(retailStock);
				stockMap.put(wareId, line);
				stockChanged = true;
			}
			
			if( this.stockChanged ){
				// Items are rebuilt from scratch; with saveEmptyStock off, stocks 3 and 0 yield a
				// single item with quantity 3.
				stockDocument.getItems().clear();
				for( MTLine stockLine : stockMap.values() ){
					// Works on a clone because the stockMap entry is the order line itself, whose
					// quantity holds the ordered amount.
					MTLine docStockLine = (MTLine) stockLine.clone();
					docStockLine.setQuantity( docStockLine.getRetailStock()!=null ? docStockLine.getRetailStock().floatValue() : 0 );
					if( !PreferenceManager.getDefaultSharedPreferences(MT.getContext()).getBoolean("saveEmptyStock", true) ){
						if( docStockLine.getQuantity()>0 ){
							stockDocument.getItems().add( docStockLine );
						}
					} else {
						stockDocument.getItems().add( docStockLine );
					}
				}
			}
		} else {
			throw new ObjectNotFondException();
		}
		super.manageLine(wareId, quantity);
	}
	
	public boolean isStockEmpty(){
		boolean empty = stockMap.isEmpty();
		return empty;
	}
	
	@Override
	public void save(boolean send, ProgressListener<Void> listener) {
		if( status==ControllerStatus.NOT_INITIALIZED || status==ControllerStatus.ERROR){
			throw new IllegalStateException("Invalid status "+status.name());
		}
		if( send ) {
			// The persisted stock record, or null if the stock document was never saved, lets
			// MTController pick the send status.
			Document doc = stockDocument!=null ? 
					( (stockDocument.getDocumentId()!=null) ? 
							MT.pm().find(Document.class, stockDocument.getDocumentId()) : 
							null ) : 
						null;
			stockDocument.setStatus(MTController.getInst().nextStatusForSend(doc));
		}
		// Container figures are recomputed on each save or cleared when the calculation is off, so
		// the saved order holds no stale count.
		if( this.isContainerFillCalculationEnabled() ) {
			if( ((MTOrder)this.document).getContainerInfo()==null )
				((MTOrder)this.document).setContainerInfo(new MTContainerInfo());
			((MTOrder)this.document).getContainerInfo().setContainersCount(this.getContainersCount());
			((MTOrder)this.document).getContainerInfo().setLastContainerFill(this.getCurrentContainerFill());
		} else
			((MTOrder)this.document).setContainerInfo(null);
		super.save(send, listener);
	}

	@Override
	protected MTListDocument typeVariant() {
		MTListDocument doc = new MTOrder();
		((MTOrder)doc).setDeliveryDate( new ExtCalendar().rollToDayStart().nextDay(1).getTime() );
		return doc;
	}

	@Override
	protected HashMap<String, MTLine> retailStockMap() throws Exception {
		Cursor cursor = null;
		Document doc = null;
		try {
			// Newest stock document for this retail comes first, and only that first row is bound.
			cursor = MT.db().rawQuery("select d.* from Document d where d.retailId=? and d.datatype=? order by d.date desc ",
					new String[]{retail.getRetailId(), Integer.toString(MTDocument.DOCTYPE.STOCK.ordinal())});
			cursor.moveToFirst();
			doc = cursor.isAfterLast() ? null : MT.pm().bind(Document.class, cursor);
		} finally {
			if( cursor!=null )
				cursor.close();
		}
		// Stock state is reset on each load so values from a previously opened order do not carry
		// over.
		stockMap = new HashMap<String, MTLine>();
		stockDocument = null;
		stockChanged = false;
		if( doc!=null ){
			MTStock mttStock = (MTStock)MTController.getInst().loadDocumentSynchronous(doc, true);
			// Only a stock document dated after today's start seeds the values; each line's
			// quantity becomes its retail stock.
			if( mttStock.getItems()!=null && mttStock.getDate().after((new ExtCalendar()).rollToDayStart().getTime()) ){
				for( MTLine line : mttStock.getItems() ){
					line.setRetailStock(line.getQuantity());
					stockMap.put(line.getWare().getWareId(), line);
				}
			}
			// Only an unsent stock document is reused; otherwise a fresh one is created below,
			// prefilled with any values taken above.
			if( mttStock.getStatus()==MTDocument.STATUS.NEW )
				stockDocument = mttStock;
		}
		if( stockDocument==null ){
			stockDocument = new MTStock();
			stockDocument.setDate(new Date());
			stockDocument.setNumber(Long.toString(MT.properties().nextDocumentNum()));
			stockDocument.setStatus(MTDocument.STATUS.NEW);
			stockDocument.setRetail(this.retail);
			stockDocument.setItems(Collections.synchronizedList(new ArrayList<MTLine>()));
			stockDocument.getItems().addAll(stockMap.values());
		}
		return stockMap;
	}
	
	@Override
	protected void prepareItems(List<MTLine> items, List<TreeBuilder.Node> trees) throws Exception{
		super.prepareItems(items, trees);
		HashMap<String, Float> distStocks = distributorStockMap();
		for( MTLine line : items ){
			line.setDistributorStock( distStocks.get(line.getWare().getWareId()) );
		}
	}

	@Override
	public void onAfterSaveDocument() throws Exception{
		if( this.stockChanged ){
			// An emptied stock document that was saved before is deleted and reset to NEW without
			// an id, so a later non-empty save creates a new record.
			if( stockDocument.getItems().size()>0 ){
				MTController.getInst().saveDocumentSynchronous(stockDocument);
			} else if( stockDocument.getDocumentId()!=null ){
				Document document = MT.pm().find(Document.class, stockDocument.getDocumentId());
				if( document!=null ){
					MTController.getInst().deleteDocumentSynchronous(document);
					stockDocument.setDocumentId(null);
					stockDocument.setStatus(MTDocument.STATUS.NEW);
				}
			}
		}
	}

	@Override
	public void onAfterSaveDocumentState() throws Exception{
		// The stock document follows the order's status when its values changed or it is NEW with
		// items; one with an id gets only its status saved, one without is saved whole.
		if( this.stockChanged || (stockDocument.getStatus()==MTDocument.STATUS.NEW && !stockDocument.getItems().isEmpty()) ){
			stockDocument.setStatus( this.document.getStatus() );
			if( stockDocument.getDocumentId()!=null ){
				MTController.getInst().saveDocumentStatusSynchronous(stockDocument);
			} else {
				MTController.getInst().saveDocumentSynchronous(stockDocument);
			}
		}
	}

	/**
	 * Lazily created single instance shared by every caller of getInst.
	 */
	public static OrderController getInst(){
		if( inst==null )
			inst = new OrderController();
		return inst;
	}
}
