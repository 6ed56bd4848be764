package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Check list keyed by the server's string id; its form is kept as XML bytes.
 */
@Entity
@KxmlMapping
public class CheckList implements Serializable {

    @Id
    private String checkListId;

    private String title;
    private String measure;
    private String inputType;

    /**
     * Boxed, so null means unset; a list with TRUE applies to every retail.
     */
    private Boolean forAllRetail;

    /**
     * Form definition stored as a large object.
     */
    @Lob
    private byte[] xml;

    public String getCheckListId() {
        return checkListId;
    }

    public void setCheckListId(String checkListId) {
        this.checkListId = checkListId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public Boolean isForAllRetail() {
        return forAllRetail;
    }

    public void setForAllRetail(Boolean forAllRetail) {
        this.forAllRetail = forAllRetail;
    }

    public byte[] getXml() {
        return xml;
    }

    public void setXml(byte[] xml) {
        this.xml = xml;
    }

    @Override
    public String toString() {
        return "CheckList{" + "checkListId='" + checkListId + '\'' + ", title='" + title + '\'' + '}';
    }
}
