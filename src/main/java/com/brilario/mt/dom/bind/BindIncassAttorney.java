/*
 * Maps the Attorney element, which carries an attorney date and number as XML attributes; both are
 * kept as raw strings, and a null one is left out of the output.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Attorney")
public class BindIncassAttorney {

    @XStreamAsAttribute
    private String attorneyDate;

    @XStreamAsAttribute
    private String attorneyNum;

    public String getAttorneyDate() {
        return attorneyDate;
    }

    public void setAttorneyDate(String attorneyDate) {
        this.attorneyDate = attorneyDate;
    }

    public String getAttorneyNum() {
        return attorneyNum;
    }

    public void setAttorneyNum(String attorneyNum) {
        this.attorneyNum = attorneyNum;
    }



}
