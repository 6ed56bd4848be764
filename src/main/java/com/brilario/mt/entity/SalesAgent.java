/*
 * Plain mutable record of a sales agent with contact strings and a link to its Distributor; the
 * accessors store and return values as given, with no checks.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * Sales agent keyed by the server's string id. The distributor is stored in distributorId.
 */
@Entity
@KxmlMapping
public class SalesAgent implements Serializable {

    /**
     * Not generated, so the caller sets it before a save.
     */
    @Id
    private String salesAgentId;

    private String name;
    private String email;
    private String phone;

    /**
     * Holds the whole Distributor object rather than its id; it is null until set, or when the row
     * is read without many-to-one loading.
     */
    @ManyToOne
    @XSyncManyToOne
    private Distributor distributor;

    public String getSalesAgentId() {
        return salesAgentId;
    }

    public void setSalesAgentId(String salesAgentId) {
        this.salesAgentId = salesAgentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Distributor getDistributor() {
        return distributor;
    }

    /**
     * Replaces the link only in memory; the stored row changes only when the agent is saved again.
     */
    public void setDistributor(Distributor distributor) {
        this.distributor = distributor;
    }
}
