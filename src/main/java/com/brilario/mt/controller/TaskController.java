/*
 * Runs retail-task reads, saves, deletes and repeats as Runnables handed to
 * MTController.getInst().run, and reports each through a ProgressListener: onStart first, then
 * onEnd with the result or onException with the error. Saves and deletes write the linked Task and
 * the RetailTask inside one transaction, and call notifyDbChanged only when that transaction
 * finished without a caught exception. haveIncompleteTask is the only synchronous query and
 * returns its answer directly. One lazily created instance is shared through getInst.
 */
package com.brilario.mt.controller;

import android.database.Cursor;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.persistence.PersistenceException;
import com.brilario.mt.MT;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.RetailTask;

import java.util.List;

public class TaskController {
	
	/**
	 * Shared instance, assigned only inside the synchronized getInst.
	 */
	private static TaskController inst;
	
	public void readRetailTask(final String taskId, final String retailId, final ProgressListener<RetailTask> listener) {
		MTController.getInst().run(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onStart(null);
					// Both retailId and taskId must match; a missing row becomes
					// InvalidObjectRefException, so the caller gets onException instead of onEnd
					// with null.
					RetailTask result = MT.pm().query(RetailTask.class).whereEqual("retailId", retailId).whereEqual("taskId", taskId).getSingleResult();
					if (result == null)
						throw new InvalidObjectRefException();
					listener.onEnd(result);
				} catch (Throwable e) {
					listener.onException(null, e);
				}
			}
		});
	}
	
	public void saveRetailTask(final RetailTask retailTask, final ProgressListener<Void> listener) {
		MTController.getInst().run(new Runnable() {
			public void run() {
				listener.onStart(null);
				try {
					MT.db().beginTransaction();
					// The Task is persisted before the RetailTask that refers to it, and both
					// share one transaction; an exception that skips setTransactionSuccessful
					// leaves the transaction unmarked when endTransaction runs.
					MT.pm().persist(retailTask.getTask());
					MT.pm().persist(retailTask);
					MT.db().setTransactionSuccessful();
				} catch (PersistenceException e) {
					listener.onException(null, e);
					return;
				} finally {
					MT.db().endTransaction();
				}
				MTController.getInst().notifyDbChanged();
				listener.onEnd(null);
			}
		});
	}
	
	public void deleteTask(final RetailTask task, final ProgressListener<Void> listener) {
		MTController.getInst().run(new Runnable() {
			public void run() {
				listener.onStart(null);
				// beginTransaction sits outside the try, so endTransaction in finally runs only
				// after a transaction was actually begun.
				MT.db().beginTransaction();
				try {
					// The linked Task is deleted first, then the RetailTask, in the same
					// transaction.
					MT.pm().delete(task.getTask());
					MT.pm().delete(task);
					MT.db().setTransactionSuccessful();
				} catch (PersistenceException e) {
					listener.onException(null, e);
					return;
				} finally {
					MT.db().endTransaction();
				}
				MTController.getInst().notifyDbChanged();
				listener.onEnd(null);
			}
		});
	}
	
	/** Whether the retail point has a task that is not completed (completed is the text 'true', null is open). */
	public boolean haveIncompleteTask(String retailId) {
		Cursor c = MT.db().rawQuery("select 1 from RetailTask where retailId=? and (completed='false' or completed is null)", new String[]{retailId});
		try {
			// One row is enough: moveToFirst is true when any matching row exists, and finally
			// closes the cursor on both paths.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
	
	public void repeatTask(final RetailTask rt, final ProgressListener<Void> listener) {
		MTController.getInst().run(new Runnable() {
			public void run() {
				listener.onStart(null);
				try {
	                // Task reports are matched by the ordinal of TASK_REPORT in datatype, for this
	                // retail point and task.
	                List<Document> docs = MT.pm().query(Document.class)
	                    .whereEqual("retailId", rt.getRetail().getRetailId())
	                    .whereEqual("taskId",   rt.getTask().getTaskId())
	                    .whereEqual("datatype", MTDocument.DOCTYPE.TASK_REPORT.ordinal())
	                    .list();
	                
	            	for (Document d : docs) {
	            		// RECEIVED documents are cancelled; every other status is reset to NEW and
	            		// saved.
	            		if (d.getStatus() == MTDocument.STATUS.RECEIVED.ordinal())
	            			MTController.getInst().cancelDocumentSynchronous(d);
	            		else {
	            			d.setStatus(MTDocument.STATUS.NEW.ordinal());
	            			MTController.getInst().saveDocumentStatusSynchronous(d);
	            		}
	            	}
	            	
					// Clearing both flags to null reopens the task, which the query in
					// haveIncompleteTask counts as not completed.
					rt.setSuccessfully(null);
	            	rt.setCompleted(null);
	            	MT.pm().persist(rt);
	            	
				} catch (Throwable e) {
					listener.onException(null, e);
					// notifyDbChanged runs on failure too, because documents may already have been
					// cancelled or reset before the exception.
					MTController.getInst().notifyDbChanged();
					return;
				}
				
				MTController.getInst().notifyDbChanged();
				listener.onEnd(null);
			}
		});
	}
	
    public static synchronized TaskController getInst() {
    	if (inst == null)
    		inst = new TaskController();
    	return inst;
    }

}
