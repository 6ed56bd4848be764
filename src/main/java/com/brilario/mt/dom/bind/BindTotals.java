/*
 * Totals element with a line count and a sum as attributes. Nothing here derives them from the
 * lines, so callers must keep them in step.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias(value = "Totals")
public class BindTotals {
    /**
     * Primitive int, so the attribute is always written, as 0 when unset.
     */
    @XStreamAsAttribute
    private int linesAmount;
    /**
     * Float wrapper, so a null sum leaves the attribute out.
     */
    @XStreamAsAttribute
    private Float orderSum;

    public int getLinesAmount() {
        return linesAmount;
    }

    public void setLinesAmount(int linesAmount) {
        this.linesAmount = linesAmount;
    }

    public Float getOrderSum() {
        return orderSum;
    }

    public void setOrderSum(Float orderSum) {
        this.orderSum = orderSum;
    }

    @Override
    public String toString() {
        return "BindTotals{" +
                "linesAmount=" + linesAmount +
                ", orderSum=" + orderSum +
                '}';
    }
}
