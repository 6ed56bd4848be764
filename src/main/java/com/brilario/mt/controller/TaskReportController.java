/*
 * Creates and edits task-report documents on top of BaseDocumentController, with MTTaskReport as
 * the document type. The three-argument newDocument stores taskId before delegating to the
 * two-argument newDocument, and prepare reads that field when it builds a fresh report. Setters
 * change the document and then call touch. findTaskDocument returns the newest non-cancelled task
 * report for a retail point and task.
 */
package com.brilario.mt.controller;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.persistence.ObjectsFilter;
import com.brilario.mt.MT;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTTaskReport;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Task;

import java.util.Date;
import java.util.List;

public class TaskReportController extends BaseDocumentController<MTTaskReport> {
	
	private static TaskReportController inst;
	
	/**
	 * Set by the three-argument newDocument and read only in prepare; on the shared instance it
	 * holds the last value passed.
	 */
	String taskId;
	
	public void newDocument(String retailId, String taskId, ProgressListener<Void> listener) {
		this.taskId = taskId;
		newDocument(retailId, listener);
	}
	
	@Override
	protected void prepare(ProgressListener<Void> listener) throws Exception {
		// A report is built only when no document is loaded, so an existing one is kept; the new
		// report is dated now, numbered with nextDocumentNum, and linked to the current retail and
		// the Task found by taskId.
		if (document == null) {
			document = new MTTaskReport();
			document.setDate(new Date());
			document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
			document.setStatus(MTDocument.STATUS.NEW);
			document.setRetail(retail);
			document.setTask(MT.pm().find(Task.class, taskId));
		}
	}
	
    @Override
	public void setNote(String note) {
		document.setNote(note);
		touch();
	}

	public boolean isCompleted() {
		return document.isCompleted();
	}
	
	public void setCompleted(boolean completed) {
		document.setCompleted(completed);
		touch();
	}

	public Document findTaskDocument(String retailId, String taskId) {
		List<Document> list = MT.pm().query(Document.class)
			.whereEqual("retailId", retailId)
			.whereEqual("taskId", taskId)
			.whereEqual("datatype", MTDocument.DOCTYPE.TASK_REPORT.ordinal())
			.where("cancelled", ObjectsFilter.RelationType.NOT_EQUAL, true)
			.setOrderBy("date desc")
			.list();
		// With dates sorted descending, the first element is the newest match; an empty list gives
		// null.
		return list.size() > 0? list.get(0): null;
	}

    public static synchronized TaskReportController getInst() {
        if (inst == null)
            inst = new TaskReportController();
        return inst;
    }

}
