package com.brilario.mt.sync.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * One field of a retail profile form. type is "Select", "Set", "Photo" or anything else for
 * text; the choices of Select and Set follow as Value elements. values stays null when there are
 * none.
 */
@XStreamAlias("Property")
public class BindProperty {

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String displayTitle;

    @XStreamAsAttribute
    private String defaultValue;

    @XStreamAsAttribute
    private String type;

    @XStreamImplicit(itemFieldName = "Value")
    private List<String> values;

    public String getId() {
        return id;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getType() {
        return type;
    }

    public List<String> getValues() {
        return values;
    }
}
