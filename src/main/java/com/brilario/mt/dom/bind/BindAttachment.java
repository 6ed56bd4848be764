/*
 * Maps an Attachment element whose only field, an internal id, is excluded from XML by
 * XStreamOmitField, so it serialises as an empty element.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias(value = "Attachment")
public class BindAttachment {
    @XStreamOmitField
    private long internalUid;

    public BindAttachment(long internalUid) {
        this.internalUid = internalUid;
    }

    public long getInternalUid() {
        return internalUid;
    }

    public void setInternalUid(long internalUid) {
        this.internalUid = internalUid;
    }
}
