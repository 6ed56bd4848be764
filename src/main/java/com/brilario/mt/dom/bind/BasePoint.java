package com.brilario.mt.dom.bind;

import com.brilario.mt.entity.Retail;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A retail point as a document names it; every value is an attribute. Subclasses only change the
 * element name (DeliveryPoint, ReceiptPoint, IncassRetail).
 */
@XStreamAlias(value = "Point")
public class BasePoint {
    @XStreamAsAttribute
    private String retailId;
    @XStreamAsAttribute
    private String inn;
    @XStreamAsAttribute
    private String kpp;
    @XStreamAsAttribute
    private String name;
    @XStreamAsAttribute
    private String address;

    public BasePoint() {
    }

    /**
     * Copies the retail's requisites; the address is prefixed with the city when there is one,
     * as on the other documents.
     */
    public BasePoint(Retail retail) {
        retailId = retail.getRetailId();
        inn = retail.getInn();
        kpp = retail.getKpp();
        name = retail.getName();
        address = (retail.getCity() != null && !"".equals(retail.getCity()) ? retail.getCity() + ", " : "") + retail.getAddress();
    }

    public String getRetailId() {
        return retailId;
    }

    public void setRetailId(String retailId) {
        this.retailId = retailId;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "retailId='" + retailId + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
