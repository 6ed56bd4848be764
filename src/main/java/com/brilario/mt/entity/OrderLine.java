/*
 * Persistent order line recording a quantity of one ware for one retail point on a date, belonging
 * to a Document. The first index serves fetching the lines of a document. The second, on retail,
 * date and ware in that order, serves lookups by retail point, optionally narrowed by date and
 * then ware.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;
import com.brilario.android.persistence.annotation.Indexes;
import com.brilario.android.persistence.annotation.ManyToOne;

import java.util.Date;

@Entity
@Indexes({
        @Index(columns = "documentId", name = "idx_OrderLine"),
        @Index(columns = {"retailId", "date", "wareId"}, name = "idx_OrderLine2"),
})
public class OrderLine {

    // Marked autoIncrement; a new object holds 0 until a value is assigned.
    @Id(autoIncrement = true)
    private long orderLineId;

    // The retail, ware and document references are declared ManyToOne, so many lines can point to
    // the same retail point, ware or document.
    @ManyToOne
    private Retail retail;

    @ManyToOne
    private Ware ware;

    @ManyToOne
    private Document document;
    
    // A primitive float, so fractional quantities are allowed and an unset quantity reads 0.
    private float quantity;
    // Kept on the line itself, apart from the document's date, so the composite index can filter
    // lines by it.
    private Date date;
    
    public long getOrderLineId() {
        return orderLineId;
    }

    public void setOrderLineId(long orderLineId) {
        this.orderLineId = orderLineId;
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

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
