/*
 * Persistent collection order for a retail point. It holds the order date, an attorney number and
 * date, the sum to collect, the sum already closed and a legal person code. Its guid column is
 * indexed, and IncassOrderToReport keeps an order guid field that pairs with it.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;
import com.brilario.android.persistence.annotation.Indexes;

import java.util.Date;

@Entity
@Indexes({
        @Index(columns = "guid", name = "incass_order_guid_idx1"),
})
public class IncassOrder {
    // No autoIncrement flag, so the key is not declared as generated. It is a boxed Long, so an
    // unset id reads null.
    @Id
    private Long incassOrderId;
    private Date incassOrderDate;
    private String incassOrderAttorneyNum;
    private Date incassOrderAttorneyDate;
    // Both sums are boxed Floats and can be null; closedSum is not derived from collectionSum
    // anywhere in this class.
    private Float collectionSum;
    private Float closedSum;
    private String retailId;
    private Long guid;
    // Both retailId and legalPersonCode are plain strings with no declared relation to other
    // entities.
    private String legalPersonCode;

    public Long getIncassOrderId() {
        return incassOrderId;
    }

    public void setIncassOrderId(Long incassOrderId) {
        this.incassOrderId = incassOrderId;
    }

    public Date getIncassOrderDate() {
        return incassOrderDate;
    }

    public void setIncassOrderDate(Date incassOrderDate) {
        this.incassOrderDate = incassOrderDate;
    }

    public String getIncassOrderAttorneyNum() {
        return incassOrderAttorneyNum;
    }

    public void setIncassOrderAttorneyNum(String incassOrderAttorneyNum) {
        this.incassOrderAttorneyNum = incassOrderAttorneyNum;
    }

    public Date getIncassOrderAttorneyDate() {
        return incassOrderAttorneyDate;
    }

    public void setIncassOrderAttorneyDate(Date incassOrderAttorneyDate) {
        this.incassOrderAttorneyDate = incassOrderAttorneyDate;
    }

    public Float getCollectionSum() {
        return collectionSum;
    }

    public void setCollectionSum(Float collectionSum) {
        this.collectionSum = collectionSum;
    }

    public Float getClosedSum() {
        return closedSum;
    }

    public void setClosedSum(Float closedSum) {
        this.closedSum = closedSum;
    }

    @Override
    public String toString() {
        // The printed form covers the id, dates and sums only; retailId, guid and legalPersonCode
        // are not included.
        return "IncassOrder{" +
                "incassOrderId=" + incassOrderId +
                ", incassOrderDate=" + incassOrderDate +
                ", incassOrderAttorneyNum='" + incassOrderAttorneyNum + '\'' +
                ", incassOrderAttorneyDate=" + incassOrderAttorneyDate +
                ", collectionSum=" + collectionSum +
                ", closedSum=" + closedSum +
                '}';
    }

    public String getRetailId() {
        return retailId;
    }

    public void setRetailId(String retailId) {
        this.retailId = retailId;
    }

    // The guid is indexed, so the value set here is what lookups by guid match.
    public void setGuid(Long guid) {
        this.guid = guid;
    }

    public Long getGuid() {
        return guid;
    }

    public String getLegalPersonCode() {
        return legalPersonCode;
    }

    public void setLegalPersonCode(String legalPersonCode) {
        this.legalPersonCode = legalPersonCode;
    }
}
