package com.brilario.mt.sync.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * A retail profile form as the server sends it (RetailProfileForm.xml): one Property element per
 * field, in display order.
 */
@XStreamAlias("Profile")
public class BindProfile {

    @XStreamImplicit(itemFieldName = "Property")
    private List<BindProperty> properties;

    public List<BindProperty> getProperties() {
        return properties;
    }
}
