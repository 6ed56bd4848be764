/*
 * Carries one custom attribute value between a document and its XML as a CustomValue element with
 * four String attributes and no children, filled and read only through its accessors.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Value of one custom attribute of an order: value is a list item's key, visibleValue its text.
 */
@XStreamAlias(value = "CustomValue")
public class BindCustomValue {
    @XStreamAsAttribute
    private String attrId;
    @XStreamAsAttribute
    private String title;
    /**
     * XStream does not write a field left null, so an element may carry fewer than the four
     * attributes.
     */
    @XStreamAsAttribute
    private String value;
    @XStreamAsAttribute
    private String visibleValue;

    public String getAttrId() {
        return attrId;
    }

    public void setAttrId(String attrId) {
        this.attrId = attrId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getVisibleValue() {
        return visibleValue;
    }

    public void setVisibleValue(String visibleValue) {
        this.visibleValue = visibleValue;
    }
}
