package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Retail profile form keyed by a string id; the form under id "default" serves retails that have
 * no RetailForProfile row.
 */
@Entity
@KxmlMapping
public class RetailProfileForm implements Serializable {

    @Id
    private String retailProfileFormId;

    private String title;

    /**
     * Form definition stored as a large object.
     */
    @Lob
    private byte[] xml;

    public String getRetailProfileFormId() {
        return retailProfileFormId;
    }

    public void setRetailProfileFormId(String retailProfileFormId) {
        this.retailProfileFormId = retailProfileFormId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte[] getXml() {
        return xml;
    }

    public void setXml(byte[] xml) {
        this.xml = xml;
    }
}
