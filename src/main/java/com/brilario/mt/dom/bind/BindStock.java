/*
 * Line document for stock data, with a date attribute and a Point element that holds a plain
 * BasePoint.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Has no class alias; inside BindDocument its element name Stock comes from the field alias there.
 */
public class BindStock extends BaseLinesDocument {
    @XStreamAlias(value = "date")
    @XStreamAsAttribute
    private String documentDate;
    /**
     * Declared as BasePoint, so if a subclass is assigned here, XStream adds a class attribute
     * when writing.
     */
    @XStreamAlias(value = "Point")
    private BasePoint point = new BasePoint();

    @Override
    public String getDocumentDate() {
        return documentDate;
    }

    @Override
    public void setDocumentDate(String documentDate) {
        this.documentDate = documentDate;
    }

    @Override
    public BasePoint getPoint() {
        return point;
    }

    @Override
    public void setPoint(BasePoint point) {
        this.point = point;
    }
}
