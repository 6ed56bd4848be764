package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A check list's form as the server sends it in CheckList.xml: its input type ("String" for text
 * values, otherwise check boxes) and its items, one Item element each.
 */
@XStreamAlias(value = "CheckList")
public class BindCheckList {
    @XStreamAsAttribute
    private String inputType;

    @XStreamImplicit(itemFieldName = "Item")
    private List<BindItem> items = new ArrayList<BindItem>();

    public String getInputType() {
        return inputType;
    }

    public List<BindItem> getItems() {
        return items;
    }
}
