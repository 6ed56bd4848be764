/*
 * Persistent discount rule made of a string key, a discount figure and the rule body stored as
 * JSON bytes. It is mapped for both the local store and XML. DiscountMatrixRef rows point to it to
 * attach the rule to other objects.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

import java.io.Serializable;
import java.util.Arrays;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class DiscountMatrix implements Serializable {

    /**
     * The fields are package-private, so classes in this package can read them without the
     * accessors.
     */
    @Id
    String discountMatrixId;
    
    /**
     * A boxed Float, so a missing discount stays null instead of becoming 0.
     */
    Float discount;
    
    @Lob
    byte[] ruleAsJson;

    public String getDiscountMatrixId() {
        return discountMatrixId;
    }

    public void setDiscountMatrixId(String discountMatrixId) {
        this.discountMatrixId = discountMatrixId;
    }

    public Float getDiscount() {
        return discount;
    }

    public void setDiscount(Float discount) {
        this.discount = discount;
    }

    public byte[] getRuleAsJson() {
        return ruleAsJson;
    }

    public void setRuleAsJson(byte[] ruleAsJson) {
        this.ruleAsJson = ruleAsJson;
    }
    @Override
    public String toString() {
        // Arrays.toString prints the JSON as a list of byte numbers, not as text; a null array
        // prints as null.
        return "DiscountMatrix{" +
                "discountMatrixId='" + discountMatrixId + '\'' +
                ", discount=" + discount +
                ", ruleAsJson=" + Arrays.toString(ruleAsJson) +
                '}';
    }
}
