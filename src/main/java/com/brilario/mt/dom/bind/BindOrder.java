/*
 * Binds an Order element: a line document whose order date and delivery date are attributes and
 * whose point is a DeliveryPoint, with optional Warehouse and ContainerInfo elements. The abstract
 * date and point accessors of the base class map onto orderDate and deliveryPoint. Code working on
 * BaseLinesDocument therefore reads and writes the same fields as the specific getters.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias(value = "Order")
public class BindOrder extends BaseLinesDocument {
    /**
     * Created eagerly, so a DeliveryPoint element is written unless it is set to null.
     */
    @XStreamAlias(value = "DeliveryPoint")
    private BindDeliveryPoint deliveryPoint = new BindDeliveryPoint();
    @XStreamAlias(value = "date")
    @XStreamAsAttribute
    private String orderDate;
    /**
     * Warehouse and ContainerInfo stay null, and are therefore omitted, unless set.
     */
    @XStreamAlias(value = "Warehouse")
    private BindWarehouse warehouse;
    @XStreamAlias(value = "deliveryDate")
    @XStreamAsAttribute
    private String deliveryDate;

    @XStreamAlias(value = "ContainerInfo")
    private BindContainerInfo containerInfo;

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public BindDeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(BindDeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    @Override
    public BasePoint getPoint() {
        return deliveryPoint;
    }

    /**
     * The cast throws ClassCastException for any other point type, such as a BindReceiptPoint;
     * null passes through and removes the element.
     */
    @Override
    public void setPoint(BasePoint point) {
        this.deliveryPoint = (BindDeliveryPoint) point;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    @Override
    public String getDocumentDate() {
        return orderDate;
    }

    @Override
    public void setDocumentDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public BindWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(BindWarehouse warehouse) {
        this.warehouse = warehouse;
    }

    public BindContainerInfo getContainerInfo() {
        return containerInfo;
    }

    public void setContainerInfo(BindContainerInfo containerInfo) {
        this.containerInfo = containerInfo;
    }
}
