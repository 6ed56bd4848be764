/*
 * Maps a Return element. It repeats the number, Lines and Totals layout of BaseLinesDocument but
 * does not extend it, so code typed against BaseLinesDocument cannot take a return. Its date field
 * is docDate and its point is a ReceiptPoint.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias(value = "Return")
public class BindReturn {
    @XStreamAsAttribute
    private String number;

    /**
     * The document date is written as the attribute date, as Order does for its date.
     */
    @XStreamAlias(value = "date")
    @XStreamAsAttribute
    private String docDate;

    /**
     * Two optional attributes that refer to another document by date and by number; both are plain
     * strings, and neither is checked against the other.
     */
    @XStreamAlias(value = "byDocumentDate")
    @XStreamAsAttribute
    private String byDocumentDate;

    @XStreamAlias(value = "byDocumentNumber")
    @XStreamAsAttribute
    private String byDocumentNumber;

    /**
     * Deprecated but still written as a returnDate attribute whenever it is non-null; toString
     * leaves it out.
     */
    @Deprecated
    @XStreamAlias(value = "returnDate")
    @XStreamAsAttribute
    private String returnDate;

    /**
     * Starts as an empty point, so a ReceiptPoint element is present by default.
     */
    @XStreamAlias("ReceiptPoint")
    private BindReceiptPoint receiptPoint = new BindReceiptPoint();

    /**
     * Lines start empty and Totals starts as a fresh object, so both elements are written for a
     * new return.
     */
    @XStreamAlias(value = "Lines")
    private List<BindLine> lines = new ArrayList<BindLine>();
    @XStreamAlias(value = "Totals")
    private BindTotals totals = new BindTotals();


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDocDate() {
        return docDate;
    }

    public void setDocDate(String docDate) {
        this.docDate = docDate;
    }

    public String getByDocumentDate() {
        return byDocumentDate;
    }

    public void setByDocumentDate(String byDocumentDate) {
        this.byDocumentDate = byDocumentDate;
    }

    public String getByDocumentNumber() {
        return byDocumentNumber;
    }

    public void setByDocumentNumber(String byDocumentNumber) {
        this.byDocumentNumber = byDocumentNumber;
    }

    public BindReceiptPoint getReceiptPoint() {
        return receiptPoint;
    }

    public void setReceiptPoint(BindReceiptPoint receiptPoint) {
        this.receiptPoint = receiptPoint;
    }

    public List<BindLine> getLines() {
        return lines;
    }

    public void setLines(List<BindLine> lines) {
        this.lines = lines;
    }

    public BindTotals getTotals() {
        return totals;
    }

    public void setTotals(BindTotals totals) {
        this.totals = totals;
    }

    @Deprecated
    public String getReturnDate() {
        return returnDate;
    }

    @Deprecated
    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    /**
     * Prints every field except returnDate and relies on the toString of the receipt point, the
     * lines and the totals.
     */
    @Override
    public String toString() {
        return "BindReturn{" +
                "number='" + number + '\'' +
                ", docDate='" + docDate + '\'' +
                ", byDocumentDate='" + byDocumentDate + '\'' +
                ", byDocumentNumber='" + byDocumentNumber + '\'' +
                ", receiptPoint=" + receiptPoint +
                ", lines=" + lines +
                ", totals=" + totals +
                '}';
    }
}
