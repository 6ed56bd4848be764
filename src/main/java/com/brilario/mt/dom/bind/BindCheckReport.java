/*
 * Holds one filled check list in the shape XStream writes it: a CheckReport element whose five
 * String fields become attributes and whose items become Value children placed directly under it,
 * with no wrapping list element. The class has no logic of its own, so callers fill it through the
 * setters and by adding to the list that getItems returns.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled check list: the retail point and the list as attributes, then one Value element per
 * item of the list, in the list's order.
 */
@XStreamAlias(value = "CheckReport")
public class BindCheckReport {
    @XStreamAsAttribute
    private String retailId;
    @XStreamAsAttribute
    private String retailName;
    @XStreamAsAttribute
    private String retailAddress;
    @XStreamAsAttribute
    private String checkListId;
    @XStreamAsAttribute
    private String checkListName;

    /**
     * This is an implicit collection, so each BindCheckReportItem is written as its own Value
     * element. The list starts empty, so items can be added through getItems on a newly built
     * object.
     */
    @XStreamImplicit(itemFieldName = "Value")
    private List<BindCheckReportItem> items = new ArrayList<BindCheckReportItem>();

    public String getRetailId() {
        return retailId;
    }

    public void setRetailId(String retailId) {
        this.retailId = retailId;
    }

    public String getRetailName() {
        return retailName;
    }

    public void setRetailName(String retailName) {
        this.retailName = retailName;
    }

    public String getRetailAddress() {
        return retailAddress;
    }

    public void setRetailAddress(String retailAddress) {
        this.retailAddress = retailAddress;
    }

    public String getCheckListId() {
        return checkListId;
    }

    public void setCheckListId(String checkListId) {
        this.checkListId = checkListId;
    }

    public void setCheckListName(String checkListName) {
        this.checkListName = checkListName;
    }

    public List<BindCheckReportItem> getItems() {
        return items;
    }
}
