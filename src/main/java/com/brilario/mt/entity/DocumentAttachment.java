/*
 * Persistent record of one file attached to a document, tied to that document by a many-to-one
 * link whose documentId column is indexed. It holds the file's location, content type, creation
 * time, annotation, length and hash. The accessors only store and return fields and check nothing.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;
import com.brilario.android.persistence.annotation.ManyToOne;

import java.util.Date;

/**
 * File attached to a document. Only the path and name are stored; the bytes stay in the file,
 * and md5 is its hash at the time it was attached.
 */
@Entity
@Index(columns = "documentId", name = "document_attachment_idx1")
public class DocumentAttachment {

    /**
     * Primitive long, so it reads 0 until set; autoIncrement leaves the numbering to the
     * persistence layer.
     */
    @Id(autoIncrement = true)
    private long documentAttachmentId;

    /**
     * The class-level index on documentId serves lookups of all attachments of one document.
     */
    @ManyToOne
    private Document document;

    private String contentType;
    /**
     * Boxed Date, so it stays null until set.
     */
    private Date created;
    private String annotation;
    // The file is imgPath + imgName; imgName starts with '/'.
    private String imgPath;
    private String imgName;
    // File length in bytes.
    private long size;
    private String md5;

    public long getDocumentAttachmentId() {
        return documentAttachmentId;
    }

    public void setDocumentAttachmentId(long documentAttachmentId) {
        this.documentAttachmentId = documentAttachmentId;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
