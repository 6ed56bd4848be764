/*
 * Plain mutable record of a distributor: each field is reached only through its getter and setter,
 * which store and return the value as given with no checks, so any field, the key included, stays
 * null until set.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Distributor keyed by the server's string id; SalesAgent rows point to it through distributorId.
 */
@Entity
@KxmlMapping
public class Distributor implements Serializable {

    /**
     * The key has no auto-increment, unlike the generated ids elsewhere, so the caller must set it
     * before a save; two objects with the same id refer to the same row.
     */
    @Id
    private String distributorId;

    private String name;
    private String inn;
    private String kpp;
    private String city;
    private String address;

    public String getDistributorId() {
        return distributorId;
    }

    public void setDistributorId(String distributorId) {
        this.distributorId = distributorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
