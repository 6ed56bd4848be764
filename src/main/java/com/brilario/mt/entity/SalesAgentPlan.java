/*
 * Persistent plan entry tying a Retail and a SalesAgent to a visit date that is held twice, once
 * as a long and once as a string. Only the string carries the Kxml alias visitDate, while the long
 * and the userManaged flag are excluded from both Kxml and XSync. Nothing here converts one date
 * form into the other.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncExclude;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import org.kxml.generator.annotation.KxmlExclude;
import org.kxml.generator.annotation.KxmlMapping;
import org.kxml.generator.annotation.KxmlSingleValueTag;

@Entity
@KxmlMapping
public class SalesAgentPlan {
	@Id(autoIncrement = true)
	private long retailByDateId;
	@ManyToOne
	@XSyncManyToOne
	private Retail retail;
	@XSyncExclude
	@KxmlExclude
	private long visitDate;
	/**
	 * Set independently of visitDate, so a caller that needs both must fill each one.
	 */
	@KxmlSingleValueTag(alias = "visitDate")
	private String visitDateStr;
	/**
	 * The field is boxed but starts as false, and its accessors use primitive boolean.
	 */
	@XSyncExclude
	@KxmlExclude
	private Boolean userManaged = false;

	@ManyToOne
	@XSyncManyToOne
	private SalesAgent salesAgent;

	public long getRetailByDateId() {
		return retailByDateId;
	}

	public void setRetailByDateId(long retailByDateId) {
		this.retailByDateId = retailByDateId;
	}

	public Retail getRetail() {
		return retail;
	}

	public void setRetail(Retail retail) {
		this.retail = retail;
	}

	public long getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(long visitDate) {
		this.visitDate = visitDate;
	}

	public boolean isUserManaged() {
		return userManaged;
	}

	public void setUserManaged(boolean userManaged) {
		this.userManaged = userManaged;
	}

	public SalesAgent getSalesAgent() {
		return salesAgent;
	}

	public void setSalesAgent(SalesAgent salesAgent) {
		this.salesAgent = salesAgent;
	}

	public String getVisitDateStr() {
		return visitDateStr;
	}

	public void setVisitDateStr(String visitDateStr) {
		this.visitDateStr = visitDateStr;
	}

	/**
	 * Lists only the id, the retail and the long visitDate; salesAgent, visitDateStr and
	 * userManaged are left out.
	 */
	@Override
	public String toString() {
		return "SalesAgentPlan{" +
				"retailByDateId=" + retailByDateId +
				", retail=" + retail +
				", visitDate=" + visitDate +
				'}';
	}
}
