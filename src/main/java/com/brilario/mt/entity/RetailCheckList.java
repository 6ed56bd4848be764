/*
 * Persistent link row assigning a CheckList to a Retail, so one retail point can have many
 * checklists and one checklist many retail points. Both sides are references declared for the
 * local store and for XSync, and the class is XML-mapped.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class RetailCheckList {

    /**
     * Unlike the key of RetailForProfile, this key carries no exclusion annotations, so it takes
     * part in XML mapping and XSync.
     */
    @Id(autoIncrement = true)
    private long retailCheckListId;
    
    /**
     * XSyncManyToOne and ManyToOne declare this as an entity reference for sync and for storage.
     */
    @XSyncManyToOne
    @ManyToOne
    private Retail retail;

    @XSyncManyToOne
    @ManyToOne
    private CheckList checkList;

    public long getRetailCheckListId() {
        return retailCheckListId;
    }

    public void setRetailCheckListId(long retailCheckListId) {
        this.retailCheckListId = retailCheckListId;
    }

    public Retail getRetail() {
        return retail;
    }

    public void setRetail(Retail retail) {
        this.retail = retail;
    }

    public CheckList getCheckList() {
        return checkList;
    }

    public void setCheckList(CheckList checkList) {
        this.checkList = checkList;
    }
}
