/*
 * Persistent reference row that ties a DiscountMatrix to another object, identified by a string id
 * and an integer type. This lets one matrix apply to many objects. Unlike DiscountMatrix, it
 * carries no KxmlMapping annotation.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;

import java.io.Serializable;

@Entity
public class DiscountMatrixRef implements Serializable {

    /**
     * Marked autoIncrement; a new object holds 0 until a value is assigned.
     */
    @Id(autoIncrement = true)
    private long discountMatrixRefId;

    @ManyToOne
    private DiscountMatrix discountMatrix;

    /**
     * Held as a plain string, not a typed reference, so no relation is declared for it. The
     * integer type is stored alongside without being interpreted here.
     */
    private String objectId;

    private int type;

    public long getDiscountMatrixRefId() {
        return discountMatrixRefId;
    }

    public void setDiscountMatrixRefId(long discountMatrixRefId) {
        this.discountMatrixRefId = discountMatrixRefId;
    }

    public DiscountMatrix getDiscountMatrix() {
        return discountMatrix;
    }

    public void setDiscountMatrix(DiscountMatrix discountMatrix) {
        this.discountMatrix = discountMatrix;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the full toString of the referenced DiscountMatrix, including its rule bytes.
        return "DiscountMatrixRef{" +
                "discountMatrixRefId=" + discountMatrixRefId +
                ", discountMatrix=" + discountMatrix +
                ", objectId='" + objectId + '\'' +
                ", type=" + type +
                '}';
    }
}
