/*
 * Singleton holding the retail plan for one date. init asks MTController asynchronously for the
 * plan items and marks itself initialized only when they arrive. manage toggles an item's check
 * mark, and save sends only the items whose check state no longer matches whether a sales-agent
 * plan exists.
 */
package com.brilario.mt.controller;

import com.brilario.android.activity.ProgressListener;
import com.brilario.mt.dom.RetailPlaneItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class RetailPlaneController {
	
	private static RetailPlaneController inst;
	Date date;
	List<RetailPlaneItem> items;
	boolean initialized = false;
	
	public void init(Date date, final ProgressListener<Void> listener){
		this.date = date;
		// Reset before the asynchronous load, so getItems and manage reject calls until onEnd
		// delivers the new items.
		initialized = false;
		items = null;
		List retails = Collections.synchronizedList(new ArrayList());
		MTController.getInst().retailPlaneItemList(new ProgressListener<List<RetailPlaneItem>>() {
			@Override
			public void onStart(List<RetailPlaneItem> result) {
				listener.onStart(null);
			}
			@Override
			public void onEnd(List<RetailPlaneItem> result) {
				items = (List<RetailPlaneItem>)result;
				initialized = true;
				listener.onEnd(null);
			}
			@Override
			public void onException(List<RetailPlaneItem> result,
					Throwable th) {
				listener.onException(null, th);
			}
		}, retails, date);
	}
	
	public List<RetailPlaneItem> getItems(){
		if( !initialized )
			throw new IllegalStateException("Not initialized");
		return items;
	}
	
	public void manage(RetailPlaneItem item){
		if( !initialized )
			throw new IllegalStateException("Not initialized");
		item.setChecked( !item.isChecked() );
	}
	
	public void save(ProgressListener<Void> listener){
		// Before the load ends nothing can have been changed, so there is nothing to save.
		if( !initialized )
			return;
		List<RetailPlaneItem> removeItems = new LinkedList<RetailPlaneItem>();
		for( RetailPlaneItem item : items ){
			// An item counts as changed if it is checked without a plan or unchecked with one; an
			// untouched planned item stays checked and is not sent.
			if( (item.isChecked() && item.getSalesAgentPlan()==null) || 
				(!item.isChecked() && item.getSalesAgentPlan()!=null) ){
				removeItems.add(item);
			}
		}
		MTController.getInst().saveRetailPlane(date, removeItems, listener);
	}

	private RetailPlaneController(){}
	
	public static RetailPlaneController getInst(){
		if( inst==null )
			inst = new RetailPlaneController();
		return inst;
	}
}
