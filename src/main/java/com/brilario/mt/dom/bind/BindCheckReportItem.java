package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The value entered for one check list item, with the item's title; value is left out while
 * nothing was entered.
 */
@XStreamAlias(value = "Value")
public class BindCheckReportItem {
    @XStreamAsAttribute
    private String itemId;
    @XStreamAsAttribute
    private String title;
    @XStreamAsAttribute
    private String value;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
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
}
