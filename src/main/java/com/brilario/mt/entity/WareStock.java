/*
 * Persistent record pairing a warehouse with a ware and holding a float quantity of that ware,
 * with a store-generated id and an index on the warehouse and ware columns; it is also mapped to
 * XML and carried by sync.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncExclude;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlExclude;
import org.kxml.generator.annotation.KxmlMapping;

/**
 * Stock of one ware in one warehouse. The table keeps the class's simple name, which the stock
 * query builds its SQL from.
 */
@Entity
@Index(columns = {"warehouseId", "wareId"}, name = "idx_WareStock")
@KxmlMapping
public class WareStock implements Serializable {

    // Generated by the store on insert and excluded from both the XML mapping and sync.
    @KxmlExclude
    @Id(autoIncrement = true)
    @XSyncExclude
    private long wareStockId;

    // Many-to-one in both persistence and sync, so many stock rows can share one warehouse.
    @ManyToOne
    @XSyncManyToOne
    private Warehouse warehouse;

    @ManyToOne
    @XSyncManyToOne
    private Ware ware;

    // Float, so fractional amounts are kept; a new object starts at 0.
    private float quantity;

    public long getWareStockId() {
        return wareStockId;
    }

    public void setWareStockId(long wareStockId) {
        this.wareStockId = wareStockId;
    }

    public Warehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    public Ware getWare() {
        return ware;
    }

    public void setWare(Ware ware) {
        this.ware = ware;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }
}
