package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Image keyed by the server's string id. A null content marks an image whose bytes are still to
 * be downloaded; md5 tells whether a synced image changed.
 */
@Entity
@KxmlMapping
public class Image implements Serializable {

    @Id
    private String imageId;

    /**
     * Stored as a large object, so it is left unread when a bind skips large objects.
     */
    @Lob
    private byte[] content;

    private int width;
    private int height;
    private String md5;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
