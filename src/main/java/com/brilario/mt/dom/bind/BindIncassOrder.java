/*
 * Maps an IncassOrder element, which appears both as a document section and as an entry in an
 * incass report's list. The identifier, date, number and two sums are attributes. The legal
 * person, attorney and retail point are nested elements.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("IncassOrder")
public class BindIncassOrder {

    @XStreamAsAttribute
    private String incassOrderId;

    /**
     * Written as the attribute date rather than under the field name.
     */
    @XStreamAlias("date")
    @XStreamAsAttribute
    private String incassOrderDate;

    @XStreamAsAttribute
    private String number;

    /**
     * Float wrappers: an unset sum stays null and its attribute is left out. Values keep only
     * float precision, so 0.1, for example, is stored as the nearest float.
     */
    @XStreamAsAttribute
    private Float collectionSum;

    @XStreamAsAttribute
    private Float closedSum;

    /**
     * Starts null, so no LegalPerson element is written unless one is set.
     */
    @XStreamAlias("LegalPerson")
    private BindLegalPerson legalPerson;

    /**
     * Created eagerly, so Attorney and IncassRetail elements are written even when empty, and
     * their getters return non-null unless a setter is given null.
     */
    @XStreamAlias("Attorney")
    private BindIncassAttorney incassAttorney = new BindIncassAttorney();

    @XStreamAlias("IncassRetail")
    private BindIncassRetail incassRetail = new BindIncassRetail();

    public String getIncassOrderId() {
        return incassOrderId;
    }

    public void setIncassOrderId(String incassOrderId) {
        this.incassOrderId = incassOrderId;
    }

    public String getIncassOrderDate() {
        return incassOrderDate;
    }

    public void setIncassOrderDate(String incassOrderDate) {
        this.incassOrderDate = incassOrderDate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BindIncassAttorney getIncassAttorney() {
        return incassAttorney;
    }

    public void setIncassAttorney(BindIncassAttorney incassAttorney) {
        this.incassAttorney = incassAttorney;
    }

    public BindIncassRetail getIncassRetail() {
        return incassRetail;
    }

    public void setIncassRetail(BindIncassRetail incassRetail) {
        this.incassRetail = incassRetail;
    }

    public Float getCollectionSum() {
        return collectionSum;
    }

    public void setCollectionSum(Float collectionSum) {
        this.collectionSum = collectionSum;
    }

    public Float getClosedSum() {
        return closedSum;
    }

    public void setClosedSum(Float closedSum) {
        this.closedSum = closedSum;
    }

    public BindLegalPerson getLegalPerson() {
        return legalPerson;
    }

    public void setLegalPerson(BindLegalPerson legalPerson) {
        this.legalPerson = legalPerson;
    }


}
