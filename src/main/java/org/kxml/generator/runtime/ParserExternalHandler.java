package org.kxml.generator.runtime;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parsing callback interface for reading a single field.
 *
 * @param <T> Type related to the field.
 */
public interface ParserExternalHandler<T> {
    /**
     * Parses the current xml content into the given target.
     *
     * @param parser   xml parser
     * @param field    target field
     * @param nodename name of xml particle
     * @throws IOException            if an I/O error occurs
     * @throws XmlPullParserException while parsing the xml
     */
    void parse(XmlPullParser parser, T field, String nodename) throws IOException, XmlPullParserException;
}
