package org.kxml.generator.runtime;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlSerializer;

/**
 * <p>
 * Interface to serialize a single pojo.
 * </p>
 */
public interface KxmlFormatter<T> {
    /**
     * Given an object instance, this methods will convert it into its xml form as defined by a KxMl mapping declaration
     *
     * @param writer xml writer
     * @param obj    object to serialize
     * @throws IOException exception while in some conversion requiring some I/O
     */
    void format(XmlSerializer writer, T obj) throws IOException;

    /**
     * Registers a runtime {@link SingleValueFormatter}.
     *
     * @param formatter formatter to register
     */
    void addSingleValueFormatter(SingleValueFormatter formatter);

    /**
     * Registers a callback that writes the given reflected field; per FormatterExternalHandler, it
     * receives the xml writer and that field's value.
     */
    void addExternalHandler(Field field, FormatterExternalHandler formatter);

    boolean isPrettyPrint();

    void setPrettyPrint(boolean prettyPrint);
}
