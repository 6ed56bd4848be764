/*
 * A single device setting as a name and a text value, both carried by XStream as attributes of a
 * Preference element.
 */
package com.brilario.mt.sync.preferences;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * One simple device setting: the preference key and its value as text.
 */
@XStreamAlias("Preference")
public class Preference implements Serializable {

    public Preference(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Leaves both fields null; with no setters, only the other constructor or reflection fills
     * them.
     */
    public Preference() {
    }

    @XStreamAsAttribute
    private String name;

    @XStreamAsAttribute
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
