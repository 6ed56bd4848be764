package com.brilario.mt.sync.preferences;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * One choice of a list attribute: the key that is stored and the value that is shown. Written as
 * a Value element of its CustomAttr.
 */
public class CustomListItem implements Serializable {

    public CustomListItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public CustomListItem() {
    }

    @XStreamAsAttribute
    private String key;

    @XStreamAsAttribute
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
