package org.kxml.generator.runtime;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * Interface to deserialize a single pojo.
 * </p>
 */
public interface KxmlParser<T> {
    /**
     * Given an xml form, this methods will convert it into its object instance form as defined by a KxMl mapping declaration
     *
     * @param parser xml parser
     * @return an object instance mapped according to a KxMl declaration
     * @throws XmlPullParserException while parsing the xml
     * @throws IOException            if an I/O error occurs
     */
    T parse(XmlPullParser parser) throws XmlPullParserException, IOException;

    /**
     * Registers a runtime {@link SingleValueConverter}.
     *
     * @param converter specialized converter for managing a class type
     */
    void addSingleValueConverter(SingleValueConverter converter);

    /**
     * Registers a callback for the given reflected field; per ParserExternalHandler, it receives
     * the parser, the target object and the name of the current xml node.
     */
    void addExternalHandler(Field field, ParserExternalHandler handler);
}
