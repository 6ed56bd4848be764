/*
 * Persistent link row assigning one Warehouse to one SalesAgent, with a generated id and a flag
 * marking the row as that agent's default warehouse. Both links carry @ManyToOne and
 * @XSyncManyToOne, and the accessors are plain.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class SalesAgentWarehouse implements Serializable {
	/**
	 * Because autoIncrement is true, the store assigns this id.
	 */
	@Id(autoIncrement = true)
	private long salesAgentWarehouseId;
	@ManyToOne
	@XSyncManyToOne
	private SalesAgent salesAgent;
	@ManyToOne
	@XSyncManyToOne
	private Warehouse warehouse;
	/**
	 * Primitive, so it is false unless set, and nothing in this class limits an agent to a single
	 * default row.
	 */
	private boolean defaultWarehouse;


	public long getSalesAgentWarehouseId() {
		return salesAgentWarehouseId;
	}

	public void setSalesAgentWarehouseId(long salesAgentWarehouseId) {
		this.salesAgentWarehouseId = salesAgentWarehouseId;
	}

	public SalesAgent getSalesAgent() {
		return salesAgent;
	}

	public void setSalesAgent(SalesAgent salesAgent) {
		this.salesAgent = salesAgent;
	}

	public Warehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(Warehouse warehouse) {
		this.warehouse = warehouse;
	}

	public boolean isDefaultWarehouse() {
		return defaultWarehouse;
	}

	public void setDefaultWarehouse(boolean defaultWarehouse) {
		this.defaultWarehouse = defaultWarehouse;
	}
}
