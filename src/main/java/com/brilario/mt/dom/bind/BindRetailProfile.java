/*
 * Holds a filled retail profile for XML as a RetailProfile element with five String attributes and
 * one Properties child that wraps a Property element for each entry. Callers fill it through the
 * setters and by adding to the list that getRetailProperties returns.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled retail profile: the retail point and the form (profileId) as attributes, then the
 * Properties element with the fields that have a value.
 */
@XStreamAlias(value = "RetailProfile")
public class BindRetailProfile {
    /**
     * number has a getter but no setter, so only XStream's reflection fills it when reading.
     */
    @XStreamAsAttribute
    private String number;
    @XStreamAsAttribute
    private String retailId;
    @XStreamAsAttribute
    private String retailName;
    @XStreamAsAttribute
    private String address;
    @XStreamAsAttribute
    private String profileId;

    /**
     * Unlike the check report's items, this list is not implicit, so its entries sit inside a
     * Properties element.
     */
    @XStreamAlias(value = "Properties")
    private List<BindRetailProperty> retailProperties = new ArrayList<BindRetailProperty>();

    public String getNumber() {
        return number;
    }

    public String getRetailId() {
        return retailId;
    }

    public void setRetailId(String retailId) {
        this.retailId = retailId;
    }

    public String getRetailName() {
        return retailName;
    }

    public void setRetailName(String retailName) {
        this.retailName = retailName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public List<BindRetailProperty> getRetailProperties() {
        return retailProperties;
    }
}
