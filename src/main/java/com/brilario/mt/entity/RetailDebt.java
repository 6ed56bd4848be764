package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Debt of one retail, keyed by the retail id. The retail link maps to the same retailId column as
 * the key, so there is one row per retail and a save writes the linked retail's id there; a bind
 * without many-to-one loading still fills retailId from that column.
 */
@Entity
@KxmlMapping
public class RetailDebt implements Serializable {

    @Id
    private String retailId;

    @ManyToOne
    @XSyncManyToOne
    private Retail retail;

    /**
     * Boxed sum. Null means unknown, as distinct from 0.
     */
    private Float debtSum;

    /**
     * Null counts as no alarm for the callers.
     */
    private Boolean alarm;

    private String details;

    public String getRetailId() {
        return retailId;
    }

    public void setRetailId(String retailId) {
        this.retailId = retailId;
    }

    public Retail getRetail() {
        return retail;
    }

    public void setRetail(Retail retail) {
        this.retail = retail;
    }

    public Float getDebtSum() {
        return debtSum;
    }

    public void setDebtSum(Float debtSum) {
        this.debtSum = debtSum;
    }

    public Boolean getAlarm() {
        return alarm;
    }

    public void setAlarm(Boolean alarm) {
        this.alarm = alarm;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
