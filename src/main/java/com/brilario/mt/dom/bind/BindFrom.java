package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The sales agent who made the document. Both values stay null when no agent is synced.
 */
@XStreamAlias(value = "From")
public class BindFrom {
    @XStreamAsAttribute
    private String salesAgentId;
    @XStreamAsAttribute
    private String name;

    public String getSalesAgentId() {
        return salesAgentId;
    }

    public void setSalesAgentId(String salesAgentId) {
        this.salesAgentId = salesAgentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
