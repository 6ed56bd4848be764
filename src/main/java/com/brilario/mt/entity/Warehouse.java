/*
 * A persisted warehouse record, keyed by its string id and mapped for Kxml, with plain accessors
 * and a toString that prints both fields.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Warehouse keyed by the server's string id. WareStock rows hold the stock per ware in it.
 */
@Entity
@KxmlMapping
public class Warehouse implements Serializable {

    @Id
    private String warehouseId;

    private String name;

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // A null field prints as the text null inside the quotes, e.g.
        // Warehouse{warehouseId='null', name='x'}.
        return "Warehouse{" + "warehouseId='" + warehouseId + '\'' + ", name='" + name + '\'' + '}';
    }
}
