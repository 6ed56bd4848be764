/*
 * Persistent inbox row describing how one document's status is shown: its type, a status
 * timestamp, and the icon, text color and title to display. It is mapped for the local store and
 * for XML.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class InboxEntry implements Serializable {

    /**
     * Keyed by documentId without autoIncrement, so the id comes from the caller and each document
     * id has at most one inbox row.
     */
    @Id
    private long documentId;

    private String docType;
    /**
     * Stored as a primitive long number rather than a Date, so it reads 0 when unset.
     */
    private long statusDatetime;
    /**
     * A boxed Integer, so an entry can have no icon. The color beside it is a plain string whose
     * format is not checked here.
     */
    private Integer statusIcon;
    private String statusTextColor;
    private String statusTitle;

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public long getStatusDatetime() {
        return statusDatetime;
    }

    public void setStatusDatetime(long statusDatetime) {
        this.statusDatetime = statusDatetime;
    }

    public Integer getStatusIcon() {
        return statusIcon;
    }

    public void setStatusIcon(Integer statusIcon) {
        this.statusIcon = statusIcon;
    }

    public String getStatusTextColor() {
        return statusTextColor;
    }

    public void setStatusTextColor(String statusTextColor) {
        this.statusTextColor = statusTextColor;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }

    @Override
    public String toString() {
        // Only the id and type are printed; the status fields are not included.
        return "InboxEntry{" + "documentId=" + documentId + ", docType='" + docType + '\'' + '}';
    }
}
