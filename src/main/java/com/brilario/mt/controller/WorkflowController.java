/*
 * Keeps the order in which document types are offered for a retail task, stored as XML under the
 * key retailTask.sequence, and lists a task's documents. loadPreferences builds the default list
 * with localized titles. When a stored sequence can be read, it returns that order with current
 * titles and appends any defaults the sequence lacks. savePreferences writes a list back in the
 * same format. getTaskReportsDocs returns the documents of a task and retail point, newest first.
 */
package com.brilario.mt.controller;

import android.content.Context;

import com.brilario.android.util.XStream;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.RetailTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class WorkflowController {
	
	private static WorkflowController inst;
	
    /**
     * Stored entry; doctype is kept as the enum name and turned back by getDoctype through
     * valueOf, which throws for an unknown name.
     */
    public static class TaskItem implements Serializable {

		String title;
    	String doctype;
    	boolean disabled;
    	
    	public TaskItem() {
    	} 
    	
    	public TaskItem(String title, MTDocument.DOCTYPE doctype, boolean disabled) {
    		this.title = title;
    		this.doctype = doctype.name();
			this.disabled = disabled;
		}
    	
    	public String getTitle() {
			return title;
		}
    	
    	public void setTitle(String title) {
			this.title = title;
		}
    	
    	public MTDocument.DOCTYPE getDoctype() {
			return MTDocument.DOCTYPE.valueOf(doctype);
		}
    	
    	public void setDoctype(MTDocument.DOCTYPE doctype) {
			this.doctype = doctype.name();
		}
    	
    	public boolean isDisabled() {
			return disabled;
		}
    	
    	public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}
    	
    }
    
    public static ArrayList<TaskItem> loadPreferences() {
    	
    	// Default order and titles, returned when nothing is stored or the stored value fails to
    	// load.
    	ArrayList<TaskItem> tasks = new ArrayList<TaskItem>();

    	Context context = MT.getContext();
		
		tasks.add(new TaskItem(context.getString(R.string.pref_doctype_profile), MTDocument.DOCTYPE.PROFILE, false));
		tasks.add(new TaskItem(context.getString(R.string.pref_doctype_mr_report), MTDocument.DOCTYPE.CHECKLIST, false));
		tasks.add(new TaskItem(context.getString(R.string.pref_doctype_return), MTDocument.DOCTYPE.RETURN, false));
		tasks.add(new TaskItem(context.getString(R.string.pref_doctype_stock), MTDocument.DOCTYPE.STOCK, false));
		tasks.add(new TaskItem(context.getString(R.string.pref_doctype_order), MTDocument.DOCTYPE.ORDER, false));
		tasks.add(new TaskItem(context.getString(R.string.pref_doctype_task), MTDocument.DOCTYPE.TASK_REPORT, false));
		tasks.add(new TaskItem(context.getString(R.string.create_incass_order), MTDocument.DOCTYPE.INCASSORD, false));
		
		// Maps each type to its current localized title; it replaces the titles read from stored
		// XML.
		HashMap<MTDocument.DOCTYPE, String> titles = new HashMap<MTDocument.DOCTYPE, String>();
		for (TaskItem item: tasks)
			titles.put(item.getDoctype(), item.getTitle());
		
    	String value = MT.config().getValue("retailTask.sequence");
    	
    	if (value != null) {
 	  	
	    	XStream xstream = new XStream();
	    	// Same alias as in savePreferences, so stored TaskItem elements map back to this
	    	// class.
	    	xstream.alias("TaskItem", TaskItem.class);
	    	xstream.allowTypes(new Class[] {TaskItem.class});
	    	
	    	try {
		        HashSet<MTDocument.DOCTYPE> doctypes = new HashSet<MTDocument.DOCTYPE>();
		        ArrayList<TaskItem> list = (ArrayList<TaskItem>) xstream.fromXML(value);
		        
		        // napravjaem dlja vseh dokumentov aktualnye nazvanija 
		        for (TaskItem item: list) {
		        	item.setTitle(titles.get(item.getDoctype()));
		        	doctypes.add(item.getDoctype());
		        }
		        
		        //  dobavljaem vse dostupnye dokumenty
		        // s posledovatelnostju po umolcaniju v slucaje esli neskolko dokumentov ne opredeleno v SPISKE
		        if (tasks.size() > list.size())
			        for (TaskItem item: tasks)
			        	if (doctypes.contains(item.getDoctype()) == false)
			        		list.add(item);
		        
		        return list;
	    	} catch (Exception e) {}
    	}
    	// Reached when nothing is stored or loading failed, since the catch discards the
    	// exception.
    	return tasks;
    }  	
	
    /**
     * Unlike findTaskDocument, this has no datatype or cancelled filter, so every document of the
     * task and retail point is returned.
     */
    public List<Document> getTaskReportsDocs(RetailTask rt) {
    	return MT.pm().query(Document.class)
    			.whereEqual("taskId", rt.getTask().getTaskId())
    			.whereEqual("retailId", rt.getRetail().getRetailId())
    			.setOrderBy("date desc")
    			.list();
    }
    
	public static synchronized WorkflowController getInst() {
		if (inst == null)
			inst = new WorkflowController();
		return inst;
	}

	public static void savePreferences(List<TaskItem> tasks) {

    	XStream xstream = new XStream();
    	xstream.alias("TaskItem", TaskItem.class);

    	// Copies under the caller's list lock into an ArrayList, the type that loadPreferences
    	// casts the parsed XML to.
    	synchronized (tasks) {
    		List<TaskItem> list = new ArrayList<TaskItem>(tasks.size());
    		list.addAll(tasks);
    		MT.config().setValue("retailTask.sequence", xstream.toXML(list));
		}		
	}
	
}
