/*
 * Holds one document line for XML as a Line element whose twelve fields are all String attributes,
 * so numbers and dates arrive already formatted and nothing here parses or checks them. The first
 * seven fields describe the ware, quantity, price and sum, and the rest describe the order a line
 * refers to and a delivery date. toString prints only the line number, ware, quantity and price.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One document line. Values are text, written as attributes: quantities in MT.DECIMAL_FORMAT,
 * prices and sums by Float.toString, dates in ISO form. The by-order fields and deliveryDate are
 * set on return lines only and are left out while null.
 */
@XStreamAlias(value = "Line")
public class BindLine {
    @XStreamAsAttribute
    private String lineNumber;
    @XStreamAsAttribute
    private String wareId;
    @XStreamAsAttribute
    private String barCode;
    @XStreamAsAttribute
    private String name;
    @XStreamAsAttribute
    private String quantity;
    @XStreamAsAttribute
    private String price;
    /**
     * The sum is stored on its own rather than derived, so the written value is whatever the
     * caller computed; nothing here checks that it equals quantity times price.
     */
    @XStreamAsAttribute
    private String lineSum;
    @XStreamAsAttribute
    private String byOrderId;
    @XStreamAsAttribute
    private String byOrderNumber;
    /**
     * byOrderDate and deliveryDate are plain text as well, and the class does not parse them, so a
     * reader must convert them back from ISO form itself.
     */
    @XStreamAsAttribute
    private String byOrderDate;
    @XStreamAsAttribute
    private String orderedQuantity;
    @XStreamAsAttribute
    private String deliveryDate;

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getWareId() {
        return wareId;
    }

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getLineSum() {
        return lineSum;
    }

    public void setLineSum(String lineSum) {
        this.lineSum = lineSum;
    }

    public String getByOrderId() {
        return byOrderId;
    }

    public void setByOrderId(String byOrderId) {
        this.byOrderId = byOrderId;
    }

    public String getByOrderNumber() {
        return byOrderNumber;
    }

    public void setByOrderNumber(String byOrderNumber) {
        this.byOrderNumber = byOrderNumber;
    }

    public String getByOrderDate() {
        return byOrderDate;
    }

    public void setByOrderDate(String byOrderDate) {
        this.byOrderDate = byOrderDate;
    }

    public String getOrderedQuantity() {
        return orderedQuantity;
    }

    public void setOrderedQuantity(String orderedQuantity) {
        this.orderedQuantity = orderedQuantity;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    /**
     * The name, bar code, sum and by-order fields are not printed, so two lines that differ only
     * in those fields print alike.
     */
    @Override
    public String toString() {
        return "BindLine{" +
                "lineNumber='" + lineNumber + '\'' +
                ", wareId='" + wareId + '\'' +
                ", quantity='" + quantity + '\'' +
                ", price='" + price + '\'' +
                '}';
    }
}
