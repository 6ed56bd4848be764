/*
 * Persistent balance line for one collection report, holding the legal person code, the collected
 * sum and the closed sum, keyed by report id.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;

@Entity
public class IncassReportBalanceItem {
    /**
     * The report id is the key and has no autoIncrement flag, so there is at most one balance line
     * per report id. The fields are package-private.
     */
    @Id
    Long incassReportId;
    String legalPersonCode;
    /**
     * Both sums are boxed Floats, so either may be null.
     */
    Float incassSum;
    Float closedSum;

    public Long getIncassReportId() {
        return incassReportId;
    }

    public void setIncassReportId(Long incassReportId) {
        this.incassReportId = incassReportId;
    }

    public Float getIncassSum() {
        return incassSum;
    }

    public void setIncassSum(Float incassSum) {
        this.incassSum = incassSum;
    }

    public Float getClosedSum() {
        return closedSum;
    }

    public void setClosedSum(Float closedSum) {
        this.closedSum = closedSum;
    }

    public String getLegalPersonCode() {
        return legalPersonCode;
    }

    public void setLegalPersonCode(String legalPersonCode) {
        this.legalPersonCode = legalPersonCode;
    }
}
