package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;

/**
 * Attaches a HardMatrix to the objects it applies to: type 1 is a retail, 2 a retail category (both by
 * objectId), 0 every retail with a null objectId.
 */
@Entity
public class HardMatrixRef {

    /**
     * Generated on insert, so it is 0 until the row is saved.
     */
    @Id(autoIncrement = true)
    private long hardMatrixRefId;

    @ManyToOne
    private HardMatrix hardMatrix;

    private String objectId;

    /**
     * Primitive, so it defaults to 0 when never set.
     */
    private int type;

    public long getHardMatrixRefId() {
        return hardMatrixRefId;
    }

    public void setHardMatrixRefId(long hardMatrixRefId) {
        this.hardMatrixRefId = hardMatrixRefId;
    }

    public HardMatrix getHardMatrix() {
        return hardMatrix;
    }

    public void setHardMatrix(HardMatrix hardMatrix) {
        this.hardMatrix = hardMatrix;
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
}
