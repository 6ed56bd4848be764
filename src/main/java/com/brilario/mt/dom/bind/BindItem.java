package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * One item of a check list. Serializable, since a CheckValue carrying it travels in a dialog's
 * arguments.
 */
@XStreamAlias(value = "Item")
public class BindItem implements Serializable {
    @XStreamAsAttribute
    private String id;
    @XStreamAsAttribute
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BindItem{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
