/*
 * Models the RSS root element and builds an XStream instance that reads and writes it. factory
 * registers the annotation aliases of Rss, Item and Channel and the date converter. It then grants
 * permissions so that only nulls, primitives, collections, strings, dates and classes of this
 * package can be deserialized.
 */
package com.brilario.mt.dom.rss;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.AnnotationMapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Date;

@XStreamAlias("rss")
public class Rss {
    
    /**
     * Written as a version attribute on the root element; it is 2.0 unless a setter changes it.
     */
    @XStreamAsAttribute
    private String version = "2.0";
    
    private Channel channel;
    
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public static XStream factory() {
        XppDriver driver = new XppDriver();
        // This first stream only supplies the default mapper, converter lookup, class loader and
        // reflection provider that the annotation mapper wraps.
        XStream baseStream = new XStream(driver);
        JVM jvm = new JVM();
        // wrap the base mapper so annotations can be processed on the resulting stream
        AnnotationMapper mapper = new AnnotationMapper(baseStream.getMapper(),
                null, baseStream.getConverterLookup(), baseStream.getClassLoader(),
                baseStream.getReflectionProvider(), jvm);
        // The returned stream is built around the wrapping mapper, so the processAnnotations calls
        // below act on it.
        XStream xstream = new XStream(baseStream.getReflectionProvider(), driver, baseStream.getClassLoader(), mapper);
        xstream.processAnnotations(Rss.class);
        xstream.processAnnotations(Item.class);
        xstream.processAnnotations(Channel.class);
        xstream.registerConverter(new DateTimeConverter());
        // NoTypePermission.NONE goes first to clear any earlier allowance, so only the types
        // permitted by the following calls are accepted.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        // Any Collection subtype is allowed, so collection-typed fields can be read.
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypes(new Class[]{String.class, Date.class, Rss.class, Channel.class, Item.class});
        // The wildcard admits every class of this package, including ones not listed in the
        // explicit type array.
        xstream.allowTypesByWildcard(new String[]{Rss.class.getPackage().getName() + ".*"});
        return xstream;
    }
}
