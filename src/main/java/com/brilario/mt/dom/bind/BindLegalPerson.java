/*
 * Holds a legal person's code, name, INN and address for XML, written as attributes of one
 * LegalPerson element with no children; the class has only accessors and no checks.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Requisites of the legal person a cash collection is made for.
 */
@XStreamAlias("LegalPerson")
public class BindLegalPerson {

    /**
     * XStream leaves out any of the four fields that is null rather than writing it empty.
     */
    @XStreamAsAttribute
    private String code;

    @XStreamAsAttribute
    private String name;

    @XStreamAsAttribute
    private String inn;

    @XStreamAsAttribute
    private String address;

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

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
