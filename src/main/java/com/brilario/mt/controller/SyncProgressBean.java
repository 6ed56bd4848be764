/*
 * Holds the progress of one synchronization task: its type, display name, total and completed
 * counts, and a failure flag.
 */
package com.brilario.mt.controller;

public class SyncProgressBean {

	public static enum TaskType { 
		RECEIVE_DOCUMENTS, 
		SYNC_CHANNELS, 
		SEND_XSYNC_OBJECTS, 
		RECEIVE_XSYNC_CMDS, 
		DOWNLOAD_IMAGES,
		DOWNLOAD_DOCUMENTS
	};
	
    private TaskType taskType;
	private String taskName;
    private int total;
    private int completed;
    private boolean failed;
	
	public SyncProgressBean() {
		super();
	}
	public TaskType getTaskType() {
		return taskType;
	}
	/**
	 * All setters except setFailed are protected, so only this package and subclasses can change
	 * progress, while anyone can mark the task as failed.
	 */
	protected void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}
	public String getTaskName() {
		return taskName;
	}
	protected void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	public int getTotal() {
		return total;
	}
	protected void setTotal(int total) {
		this.total = total;
	}
	public int getCompleted() {
		return completed;
	}
	protected void setCompleted(int completed) {
		this.completed = completed;
	}
	public boolean isFailed() {
		return failed;
	}
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	
	
}
