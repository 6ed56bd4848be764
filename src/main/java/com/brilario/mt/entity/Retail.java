/*
 * Plain mutable record of a retail outlet: identity and address strings, an optional position, a
 * link to its RetailCategory and a profile flag kept only on the device. Accessors store and
 * return values as given; toString is the only derived text, and it also prints the category.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncExclude;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlExclude;
import org.kxml.generator.annotation.KxmlMapping;

/**
 * Retail outlet keyed by the server's string id. The category is stored in the categoryId column.
 */
@Entity
@KxmlMapping
public class Retail implements Serializable {

    /**
     * Not generated; the caller sets it before a save, and other rows use this value to refer to
     * the retail.
     */
    @Id
    private String retailId;

    private String inn;
    private String kpp;
    private String name;
    private String city;
    private String address;

    // Boxed coordinates. Null means the outlet has no known position, as distinct from 0.
    private Float longitude;
    private Float latitude;

    /**
     * Holds the category object itself rather than its id; it stays null until set, when the row
     * has no category, or when the row is read without many-to-one loading.
     */
    @ManyToOne
    @XSyncManyToOne
    private RetailCategory category;

    /**
     * Set locally to 'Y' once a profile of the retail is saved; null until then. Not synced.
     */
    @KxmlExclude
    @XSyncExclude
    private Character completeProfile;

    public String getRetailId() {
        return retailId;
    }

    public void setRetailId(String retailId) {
        this.retailId = retailId;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public RetailCategory getCategory() {
        return category;
    }

    public void setCategory(RetailCategory category) {
        this.category = category;
    }

    public Character getCompleteProfile() {
        return completeProfile;
    }

    public void setCompleteProfile(Character completeProfile) {
        this.completeProfile = completeProfile;
    }

    /**
     * Embeds the category through RetailCategory.toString, so a retail r1 in category c1 with no
     * multiplier prints Retail{retailId='r1', name=..., address=...,
     * category=RetailCategory{retailCategoryId='c1', name=..., priceMultiplier=null}}; a null
     * category prints as category=null.
     */
    @Override
    public String toString() {
        return "Retail{" +
                "retailId='" + retailId + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", category=" + category +
                '}';
    }
}
