/*
 * Persistent link row tying a collection order, by its guid, to a report id, together with the
 * amount closed against that report. The composite index on order guid then report id serves
 * lookups by guid alone or by both columns.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;
import com.brilario.android.persistence.annotation.Indexes;

@Entity
@Indexes({
        @Index(columns = {"incassOrderGuid","incassReportId"}, name = "incass_order_to_report_idx1"),
})
public class IncassOrderToReport {

    // Marked autoIncrement and boxed, so a new row holds null until a key is assigned.
    @Id(autoIncrement = true)
    private Long incassOrderToReportId;

    private Long incassReportId;

    // The order guid and report id are plain Long values, not ManyToOne references, so neither the
    // order nor the report is loaded or checked through this row.
    private Long incassOrderGuid;

    // The amount closed for this order in this report; boxed, so it is null if not set.
    private Float closedSum;

    public Long getIncassOrderToReportId() {
        return incassOrderToReportId;
    }

    public void setIncassOrderToReportId(Long incassOrderToReportId) {
        this.incassOrderToReportId = incassOrderToReportId;
    }

    // The accessor names say orderGuid while the field and index column are incassOrderGuid.
    public Long getOrderGuid() {
        return incassOrderGuid;
    }

    public void setOrderGuid(Long incassOrderGuid) {
        this.incassOrderGuid = incassOrderGuid;
    }

    public Long getIncassReportId() {
        return incassReportId;
    }

    public void setIncassReportId(Long incassReportId) {
        this.incassReportId = incassReportId;
    }

    public Float getClosedSum() {
        return closedSum;
    }

    public void setClosedSum(Float closedSum) {
        this.closedSum = closedSum;
    }
}
