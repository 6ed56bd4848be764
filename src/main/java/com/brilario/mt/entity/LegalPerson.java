/*
 * Plain mutable record of a legal person whose four strings are set and read through accessors
 * with no checks; the class fills in none of them itself.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Legal person keyed by its code. IncassOrder and IncassReportBalanceItem refer to it by
 * legalPersonCode.
 */
@Entity
@KxmlMapping
public class LegalPerson implements Serializable {

    /**
     * The code is the primary key and is not generated, so it must be set before a save; other
     * rows store this value to refer here.
     */
    @Id
    private String code;

    private String name;
    private String address;
    private String inn;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }
}
