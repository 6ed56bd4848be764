/*
 * Holds one filled profile field for XML as a Property element with four String attributes and no
 * children, with accessors only.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One filled field of a retail profile: the form field's id, its title, value and type name.
 */
@XStreamAlias(value = "Property")
public class BindRetailProperty {
    /**
     * id names the form field and propertyName holds its title; value and type are text, so a
     * reader has to match type names as strings.
     */
    @XStreamAsAttribute
    private String id;
    @XStreamAsAttribute
    private String propertyName;
    @XStreamAsAttribute
    private String value;
    @XStreamAsAttribute
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
