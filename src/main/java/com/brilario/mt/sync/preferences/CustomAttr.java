/*
 * Describes one custom attribute definition as a CustomAttr XML element. Its scalar fields are
 * written as attributes, and its list items follow as repeated Value children. getXs builds a
 * dedicated XStream that emits the fields in a fixed order and accepts only classes from this
 * package.
 */
package com.brilario.mt.sync.preferences;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.SortableFieldKeySorter;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.AnnotationMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("CustomAttr")
public class CustomAttr implements Serializable {


    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String displayTitle;

    @XStreamAsAttribute
    private String defaultValue;

    @XStreamAsAttribute
    private String type;

    /**
     * Implicit collection: each item is written directly under CustomAttr as a Value element, with
     * no wrapper element. There is no setter, so callers fill the list through getValues, which
     * returns this same list.
     */
    @XStreamImplicit(itemFieldName = "Value")
    private List<CustomListItem> values = new ArrayList<CustomListItem>();


    public CustomAttr() {

    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<CustomListItem> getValues() {
        return values;
    }

    /**
     * A throwaway XStream supplies the default mapper, converter lookup, class loader and
     * reflection provider. An AnnotationMapper wraps that mapper, and the returned instance uses a
     * field dictionary driven by the sorter. The sorter names every field by its Java name, so
     * update the list whenever a field is added or renamed. The wildcard allow-list admits classes
     * in this package.
     */
    public static XStream getXs() {
        SortableFieldKeySorter sorter = new SortableFieldKeySorter();
        sorter.registerFieldOrder(CustomAttr.class, new String[]{"id", "displayTitle", "defaultValue", "type", "values"});
        XppDriver driver = new XppDriver();
        XStream xs = new XStream(driver);
        JVM jvm = new JVM();
        AnnotationMapper mapper = new AnnotationMapper(xs.getMapper(), null, xs.getConverterLookup(), xs.getClassLoader(), xs.getReflectionProvider(), jvm);
        XStream preferenceXStream = new XStream(new PureJavaReflectionProvider(new FieldDictionary(sorter)), driver, xs.getClassLoader(), mapper);

        preferenceXStream.processAnnotations(CustomAttr.class);
        preferenceXStream.allowTypesByWildcard(new String[]{CustomAttr.class.getPackage().getName() + ".*"});
        return preferenceXStream;
    }

}
