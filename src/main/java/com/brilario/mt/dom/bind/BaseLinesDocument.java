/*
 * Holds the shared part of documents built from lines: a number written as an XML attribute, a
 * Lines list and a Totals element. Subclasses decide where the date and the point are stored, so
 * callers can read and set them through one abstract API whatever the concrete document is.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseLinesDocument {
    @XStreamAsAttribute
    private String number;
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

    public abstract String getDocumentDate();

    public abstract void setDocumentDate(String documentDate);

    public abstract BasePoint getPoint();

    public abstract void setPoint(BasePoint point);
}
