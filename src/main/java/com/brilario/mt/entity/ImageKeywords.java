package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Keywords that attach an Image to the groups whose names match them. appliedTo tells what kind
 * of object the keywords are matched against; 0 is ware groups.
 */
@Entity
@KxmlMapping
public class ImageKeywords implements Serializable {

    /**
     * Generated on insert, so it is 0 until the row is saved.
     */
    @Id(autoIncrement = true)
    private long imageKeywordsId;

    @ManyToOne
    @XSyncManyToOne
    private Image image;

    private String keywords;

    /**
     * Primitive, so it reads 0 when never set.
     */
    private int appliedTo;

    public long getImageKeywordsId() {
        return imageKeywordsId;
    }

    public void setImageKeywordsId(long imageKeywordsId) {
        this.imageKeywordsId = imageKeywordsId;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public int getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(int appliedTo) {
        this.appliedTo = appliedTo;
    }
}
