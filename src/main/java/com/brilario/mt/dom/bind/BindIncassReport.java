/*
 * Maps an IncassReport element: the check date, check number and collected sum as attributes, an
 * optional LegalPerson element and an IncassOrders element holding IncassOrder entries.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("IncassReport")
public class BindIncassReport {

    @XStreamAsAttribute
    private String checkDate;

    @XStreamAsAttribute
    private String checkNum;

    @XStreamAlias("LegalPerson")
    private BindLegalPerson legalPerson;

    @XStreamAlias("IncassOrders")
    private List<BindIncassOrder> incassOrders = new ArrayList<BindIncassOrder>();

    /**
     * Set independently of the orders, since nothing here adds up their sums into it; a null value
     * leaves the attribute out.
     */
    @XStreamAsAttribute
    private Float incassSum;


    public void setIncassSum(Float incassSum) {
        this.incassSum = incassSum;
    }

    public String getCheckNum() {
        return checkNum;
    }

    public void setCheckNum(String checkNum) {
        this.checkNum = checkNum;
    }

    public String getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(String checkDate) {
        this.checkDate = checkDate;
    }

    public List<BindIncassOrder> getIncassOrders() {
        return incassOrders;
    }

    public void setIncassOrders(List<BindIncassOrder> incassOrders) {
        this.incassOrders = incassOrders;
    }

    public Float getIncassSum() {
        return incassSum;
    }

    public BindLegalPerson getLegalPerson() {
        return legalPerson;
    }

    public void setLegalPerson(BindLegalPerson legalPerson) {
        this.legalPerson = legalPerson;
    }


}
