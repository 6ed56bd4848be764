/*
 * Persistent link row that pairs a CheckList with a RetailCategory, forming a many-to-many
 * relation between them out of two many-to-one references. It is declared for the local store, for
 * XML through KxmlMapping and for XSync through the annotations on its references.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class CheckListByRetailCategory {

    /**
     * Marked autoIncrement; a new object holds 0 here until a value is assigned.
     */
    @Id(autoIncrement = true)
    private long checkListByRetailCategoryId;
    
    /**
     * XSyncManyToOne and ManyToOne mark this as a reference to another entity, not an embedded
     * value, for sync and for storage respectively.
     */
    @XSyncManyToOne
    @ManyToOne
    private CheckList checkList;
    
    @XSyncManyToOne
    @ManyToOne
    private RetailCategory retailCategory;

    public long getCheckListByRetailCategoryId() {
        return checkListByRetailCategoryId;
    }

    public void setCheckListByRetailCategoryId(long checkListByRetailCategoryId) {
        this.checkListByRetailCategoryId = checkListByRetailCategoryId;
    }

    public CheckList getCheckList() {
        return checkList;
    }

    public void setCheckList(CheckList checkList) {
        this.checkList = checkList;
    }

    public RetailCategory getRetailCategory() {
        return retailCategory;
    }

    public void setRetailCategory(RetailCategory retailCategory) {
        this.retailCategory = retailCategory;
    }

    /**
     * Embeds the toString output of both referenced objects, so the result depends on what those
     * classes print.
     */
    @Override
    public String toString() {
        return "CheckListByRetailCategory{" +
                "checkListByRetailCategoryId=" + checkListByRetailCategoryId +
                ", checkList=" + checkList +
                ", retailCategory=" + retailCategory +
                '}';
    }
}
