/*
 * Maps the device preferences document. A Preferences root holds the flat Preference entries
 * inline, followed by an optional TaskSequence list of Task elements and an optional
 * OrderCustomAttrs list of CustomAttr elements. xs builds the XStream that reads and writes this
 * document, fixing field order and registering the annotations of all four classes involved.
 */
package com.brilario.mt.sync.preferences;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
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

@XStreamAlias("Preferences")
public class DevicePreferences implements Serializable {

    /**
     * Implicit list: each Preference is written straight under the root with no wrapper element.
     */
    @XStreamImplicit
    private List<Preference> simple = new ArrayList<Preference>();

    /**
     * Starts null, so the element is left out on write until a list is set.
     */
    @XStreamAlias("TaskSequence")
    private List<Task> taskSequence = null;

    @XStreamAlias("OrderCustomAttrs")
    public List<CustomAttr> orderCustomAttrs = null;

    public DevicePreferences() {

    }

    public List<Preference> getSimple() {
        return simple;
    }

    public void setSimple(List<Preference> simple) {
        this.simple = simple;
    }


    public List<CustomAttr> getOrderCustomAttrs() {
        return orderCustomAttrs;
    }

    public void setOrderCustomAttrs(List<CustomAttr> orderCustomAttrs) {
        this.orderCustomAttrs = orderCustomAttrs;
    }

    public List<Task> getTaskSequence() {
        return taskSequence;
    }

    public void setTaskSequence(List<Task> taskSequence) {
        this.taskSequence = taskSequence;
    }

    /**
     * Built the same way as CustomAttr.getXs. The sorter puts simple first, then taskSequence,
     * then orderCustomAttrs. The allow-list covers this package, which also holds Preference, Task
     * and CustomAttr.
     */
    public static XStream xs() {

        SortableFieldKeySorter sorter = new SortableFieldKeySorter();
        sorter.registerFieldOrder(DevicePreferences.class, new String[]{"simple", "taskSequence", "orderCustomAttrs"});

        XppDriver driver = new XppDriver();
        XStream xs = new XStream(driver);
        JVM jvm = new JVM();
        AnnotationMapper mapper = new AnnotationMapper(xs.getMapper(), null, xs.getConverterLookup(), xs.getClassLoader(), xs.getReflectionProvider(), jvm);
        XStream preferenceXStream = new XStream(new PureJavaReflectionProvider(new FieldDictionary(sorter)), driver, xs.getClassLoader(), mapper);

        preferenceXStream.processAnnotations(new Class[]{DevicePreferences.class, Preference.class, Task.class, CustomAttr.class});
        preferenceXStream.allowTypesByWildcard(new String[]{DevicePreferences.class.getPackage().getName() + ".*"});
        return preferenceXStream;
    }


}
