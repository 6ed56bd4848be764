/*
 * Persistent link row assigning a RetailProfileForm to a Retail, declared for the local store, XML
 * mapping and XSync. Its generated key is kept out of XML and sync, so the row is carried over
 * only through its two references.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncExclude;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import org.kxml.generator.annotation.KxmlExclude;
import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class RetailForProfile {

    /**
     * KxmlExclude and XSyncExclude keep this generated key out of XML and sync, so the key stays
     * local to the store that assigned it.
     */
    @KxmlExclude
    @Id(autoIncrement = true)
    @XSyncExclude
    private long retailForProfileId;

    /**
     * Both references carry XSyncManyToOne and ManyToOne, so they are synced and stored as links
     * to other entities.
     */
    @XSyncManyToOne
    @ManyToOne
    private Retail retail;
    
    @XSyncManyToOne
    @ManyToOne
    private RetailProfileForm retailProfileForm;

    public long getRetailForProfileId() {
        return retailForProfileId;
    }

    public void setRetailForProfileId(long retailForProfileId) {
        this.retailForProfileId = retailForProfileId;
    }

    public Retail getRetail() {
        return retail;
    }

    public void setRetail(Retail retail) {
        this.retail = retail;
    }

    public RetailProfileForm getRetailProfileForm() {
        return retailProfileForm;
    }

    public void setRetailProfileForm(RetailProfileForm retailProfileForm) {
        this.retailProfileForm = retailProfileForm;
    }

    @Override
    public String toString() {
        // Prints the full toString of both references along with the local key.
        return "RetailForProfile{" +
                "retailForProfileId=" + retailForProfileId +
                ", retail=" + retail +
                ", retailProfileForm=" + retailProfileForm +
                '}';
    }
}
