/*
 * Persistent record linking one Task to one Retail under its own generated id, plus nullable
 * outcome fields: completed, user managed, successful, a report date and a report text. The two
 * links carry @ManyToOne and @XSyncManyToOne, while every outcome field carries @XSyncExclude. The
 * class also carries @KxmlMapping and is Serializable, and its accessors only read and write
 * fields, with no checks.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncExclude;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;
import java.util.Date;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class RetailTask implements Serializable {
	/**
	 * Because autoIncrement is true, the store assigns this id; until one is assigned it holds 0,
	 * the long default.
	 */
	@Id(autoIncrement = true)
	private long retailTaskId;
	@ManyToOne
	@XSyncManyToOne
	private Task task;
	@ManyToOne
	@XSyncManyToOne
	private Retail retail;
	/**
	 * These outcome fields are boxed Booleans, so each can be null as well as true or false, and
	 * unboxing one directly can throw.
	 */
	@XSyncExclude
	private Boolean completed;
	@XSyncExclude
	private Boolean userManaged;
	@XSyncExclude
	private Boolean successfully;
	@XSyncExclude
	private Date reportDate;
	@XSyncExclude
	private String reportText;

	public long getRetailTaskId() {
		return retailTaskId;
	}

	public void setRetailTaskId(long retailTaskId) {
		this.retailTaskId = retailTaskId;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Retail getRetail() {
		return retail;
	}

	public void setRetail(Retail retail) {
		this.retail = retail;
	}

	public Boolean getCompleted() {
		return completed;
	}

	public void setCompleted(Boolean completed) {
		this.completed = completed;
	}

	public Boolean getUserManaged() {
		return userManaged;
	}

	public void setUserManaged(Boolean userManaged) {
		this.userManaged = userManaged;
	}

	public Boolean getSuccessfully() {
		return successfully;
	}

	public void setSuccessfully(Boolean successfully) {
		this.successfully = successfully;
	}

	public Date getReportDate() {
		return reportDate;
	}

	public void setReportDate(Date reportDate) {
		this.reportDate = reportDate;
	}

	public String getReportText() {
		return reportText;
	}

	public void setReportText(String reportText) {
		this.reportText = reportText;
	}
}
