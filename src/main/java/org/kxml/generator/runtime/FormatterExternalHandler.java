package org.kxml.generator.runtime;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Formatter callback interface for writing a single field.
 *
 * @param <T> type related to the field.
 */
public interface FormatterExternalHandler<T> {
    /**
     * Write the given field object to the xml writer.
     *
     * @param writer writer
     * @param field  field to write
     * @throws IOException failed to write
     */
    void format(XmlSerializer writer, T field) throws IOException;
}
