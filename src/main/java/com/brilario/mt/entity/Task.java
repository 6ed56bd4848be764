/*
 * Persistent task keyed by a string id supplied by the caller, carrying a title, a creator name, a
 * long description in a @Lob column, creation and end dates, and nullable flags for high priority,
 * for all agents and for all retails. Only userManaged carries @XSyncExclude; the class also
 * carries @KxmlMapping and is Serializable. Accessors read and write fields with no validation,
 * and nothing here checks dtEnd against dtCreated.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;
import com.brilario.core.xsync.annotations.XSyncExclude;

import java.io.Serializable;
import java.util.Date;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class Task implements Serializable {
	/**
	 * There is no autoIncrement, so the id must be set before the task is stored.
	 */
	@Id
	private String taskId;
	private String title;
	private String creatorName;
	@Lob
	private String description;
	private Date dtCreated;
	private Date dtEnd;
	/**
	 * These Boolean flags may be null as well as true or false, so unboxing them directly can
	 * throw.
	 */
	private Boolean highPriority;
	private Boolean forAllAgents;
	private Boolean forAllRetails;
	@XSyncExclude
	private Boolean userManaged;
	
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Date getDtEnd() {
		return dtEnd;
	}
	public void setDtEnd(Date dtEnd) {
		this.dtEnd = dtEnd;
	}
	public Boolean getForAllAgents() {
		return forAllAgents;
	}
	public void setForAllAgents(Boolean forAllAgents) {
		this.forAllAgents = forAllAgents;
	}
	public Boolean getForAllRetails() {
		return forAllRetails;
	}
	public void setForAllRetails(Boolean forAllRetails) {
		this.forAllRetails = forAllRetails;
	}
	public Boolean getUserManaged() {
		return userManaged;
	}
	public void setUserManaged(Boolean userManaged) {
		this.userManaged = userManaged;
	}
	public Date getDtCreated() {
		return dtCreated;
	}
	public void setDtCreated(Date dtCreated) {
		this.dtCreated = dtCreated;
	}
	public Boolean getHighPriority() {
		return highPriority;
	}
	public void setHighPriority(Boolean highPriority) {
		this.highPriority = highPriority;
	}
	public String getCreatorName() {
		return creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
}
