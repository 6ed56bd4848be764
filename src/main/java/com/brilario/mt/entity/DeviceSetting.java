/*
 * Holds a settings payload as raw XML bytes keyed by sales agent id; it is XML-mapped but carries
 * no Entity annotation.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

@KxmlMapping
public class DeviceSetting implements Serializable {

    /**
     * The sales agent id is the key, so there is at most one setting per agent.
     */
    @Id
    private String salesAgentId;
    
    /**
     * Kept as a binary large value; the bytes are stored as given, with no encoding applied here.
     */
    @Lob
    private byte[] xml;    

    public String getSalesAgentId() {
        return salesAgentId;
    }

    public void setSalesAgentId(String salesAgentId) {
        this.salesAgentId = salesAgentId;
    }

    public byte[] getXml() {
        return xml;
    }

    public void setXml(byte[] xml) {
        this.xml = xml;
    }

    @Override
    public String toString() {
        return "DeviceSetting{" + "xml='" + xml + '\'' + '}';
    }
}
