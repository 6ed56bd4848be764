package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Retail category keyed by the server's string id. Retail and WareMatrix rows point to it
 * through their categoryId column.
 */
@Entity
@KxmlMapping
public class RetailCategory implements Serializable {

    @Id
    private String retailCategoryId;

    private String name;

    /**
     * Boxed, so null means no multiplier, as distinct from 0.
     */
    private Float priceMultiplier;

    public String getRetailCategoryId() {
        return retailCategoryId;
    }

    public void setRetailCategoryId(String retailCategoryId) {
        this.retailCategoryId = retailCategoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getPriceMultiplier() {
        return priceMultiplier;
    }

    public void setPriceMultiplier(Float priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }

    @Override
    public String toString() {
        return "RetailCategory{" +
                "retailCategoryId='" + retailCategoryId + '\'' +
                ", name='" + name + '\'' +
                ", priceMultiplier=" + priceMultiplier +
                '}';
    }
}
