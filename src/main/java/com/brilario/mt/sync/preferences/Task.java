/*
 * One entry of the task sequence, written as a Task element with doctype and enabled as
 * attributes.
 */
package com.brilario.mt.sync.preferences;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Task")
public class Task {

    public Task(String doctype, boolean enabled) {
        this.doctype = doctype;
        this.enabled = enabled;
    }

    /**
     * No-argument constructor for creating an empty Task that is then filled through the setters.
     */
    public Task() {
    }

    @XStreamAsAttribute
    private String doctype;

    @XStreamAsAttribute
    private boolean enabled;

    public String getDoctype() {
        return doctype;
    }

    public void setDoctype(String doctype) {
        this.doctype = doctype;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
