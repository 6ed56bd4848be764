/*
 * Persistent named rule keyed by a string id, with the rule body stored as JSON bytes. It has the
 * same shape as DiscountMatrix but carries a name instead of a discount, and is mapped for both
 * the local store and XML.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class HardMatrix implements Serializable {

    /**
     * The string key has no autoIncrement flag, so it is assigned by whoever creates the object.
     */
    @Id
    private String hardMatrixId;
    
    private String name;

    /**
     * Stored as a binary large value; the JSON bytes are kept as given, with no parsing in this
     * class.
     */
    @Lob
    private byte[] ruleAsJson;
    
    public String getHardMatrixId() {
        return hardMatrixId;
    }

    public void setHardMatrixId(String hardMatrixId) {
        this.hardMatrixId = hardMatrixId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getRuleAsJson() {
        return ruleAsJson;
    }

    public void setRuleAsJson(byte[] ruleAsJson) {
        this.ruleAsJson = ruleAsJson;
    }
    
}
