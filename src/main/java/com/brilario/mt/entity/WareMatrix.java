/*
 * Persistent matrix row, stored in table MatrixWare, that ties one Ware to one Retail and a
 * RetailCategory, with a net price, an nds value and a gross price held as floats. The three links
 * carry @ManyToOne and @XSyncManyToOne, and the class declares three indexes over retailId, wareId
 * and categoryId. All three price values are stored as given, and no accessor derives one from
 * another.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;
import com.brilario.android.persistence.annotation.Indexes;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.brilario.core.xsync.annotations.XSyncManyToOne;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

@Entity(table = "MatrixWare")
@Indexes(
        {
                // The first index serves lookups by retail and then ware, the second by ware and
                // then category, and the third by category alone; a composite index helps queries
                // that filter on its leading column.
                @Index(columns = {"retailId", "wareId"}, name = "idx_MatrixWare"),
                @Index(columns = {"wareId", "categoryId"}, name = "idx_MatrixWare2"),
                @Index(columns = {"categoryId"}, name = "idx_MatrixWare3")
        }
)
@KxmlMapping
public class WareMatrix implements Serializable{
	@Id(autoIncrement = true)
    private long wareMatrixId;
	
	@ManyToOne
	@XSyncManyToOne
    private Retail retail;
	
	@ManyToOne
	@XSyncManyToOne
    private Ware ware;
	
    // A float keeps about seven significant digits, so large prices can lose precision in the
    // cents.
    private float netPrice;

	@ManyToOne
	@XSyncManyToOne
    private RetailCategory category;

    private float nds;
    private float grossPrice;

    public long getWareMatrixId() {
        return wareMatrixId;
    }

    public void setWareMatrixId(long wareMatrixId) {
        this.wareMatrixId = wareMatrixId;
    }

    public Retail getRetail() {
        return retail;
    }

    public void setRetail(Retail retail) {
        this.retail = retail;
    }

    public Ware getWare() {
        return ware;
    }

    public void setWare(Ware ware) {
        this.ware = ware;
    }

    public float getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(float netPrice) {
        this.netPrice = netPrice;
    }

    public RetailCategory getCategory() {
        return category;
    }

    public void setCategory(RetailCategory category) {
        this.category = category;
    }

    public float getNds() {
        return nds;
    }

    public void setNds(float nds) {
        this.nds = nds;
    }

    public float getGrossPrice() {
        return grossPrice;
    }

    public void setGrossPrice(float grossPrice) {
        this.grossPrice = grossPrice;
    }

    @Override
	public String toString() {
		return "WareMatrix{" +
				"wareMatrixId=" + wareMatrixId +
				", retail=" + retail +
				", ware=" + ware +
				", netPrice=" + netPrice +
				", category=" + category +
				", nds=" + nds +
				", grossPrice=" + grossPrice +
				'}';
	}
}
