package com.brilario.mt.sync.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * A day of a visit plan with the ids of its retail points. Read only by XStreamFactory's
 * converter, from a Day element with a Date attribute and one child per retail with a RetailId
 * attribute.
 */
@XStreamAlias("Day")
public class BindDay {

    private String date;

    private List<String> retail = new ArrayList<String>();

    public void setDate(String date) {
        this.date = date;
    }

    public List<String> getRetail() {
        return retail;
    }
}
