package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Named pack of a ware with the number of units it holds. Ware points to up to six of them.
 */
@Entity
@KxmlMapping
public class WarePack implements Serializable {

    @Id
    private String warePackId;

    private String name;

    /**
     * Primitive float, so it reads 0 when never set.
     */
    private float quantity;

    public String getWarePackId() {
        return warePackId;
    }

    public void setWarePackId(String warePackId) {
        this.warePackId = warePackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }
}
