/*
 * Writes SyncMsg objects as WBXML or XML text, through a formatter class loaded by name, and
 * mirrors XSyncParserFacade. The constructor registers formatters for Date values as epoch
 * milliseconds and Class values as simple names. For each XSyncManyToOne field of the provider's
 * classes it adds a handler that writes only the referenced entity's Id value. Construction fails
 * if a referenced type has no Id field or more than one. The format methods pick a serializer for
 * the chosen encoding and pass it to the shared formatter.
 */
package com.brilario.core.xsync.core;

import android.util.Log;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.wap.WbxmlSerializer;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.core.xsync.annotations.XSyncManyToOne;
import com.brilario.core.xsync.util.ReflectionUtil;
import com.brilario.core.xsync.util.XSyncTokenTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.kxml.generator.runtime.FormatterExternalHandler;
import org.kxml.generator.runtime.KxmlFormatter;
import org.kxml.generator.runtime.SingleValueFormatter;
import org.xmlpull.v1.XmlSerializer;

public class XSyncSerializerFacade {

    protected final XSyncProvider provider;

    protected KxmlFormatter<SyncMsg> formatter;

    private static final String CLASS_NAME = "com.brilario.core.xsync.core.XSyncSerializerImpl";
    private static final Class implementation;

    static {
        try {
            // Loaded reflectively, like the parser. If the class is missing, the static
            // initializer throws and this facade cannot be used.
            implementation = Class.forName(CLASS_NAME);
        }
        catch (ClassNotFoundException cnf) {
            Log.e("ASSISTEX", "Parser class not found", cnf);
            throw new RuntimeException("Parser class not found", cnf);
        }
    }

    public XSyncSerializerFacade(XSyncProvider provider) {
        this.provider = provider;

        try {
            // Each facade gets its own formatter instance, so the formatters and handlers added
            // below apply to it alone.
            formatter = (KxmlFormatter<SyncMsg>) implementation.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable create formatter", e);
        }

        formatter.addSingleValueFormatter(new SingleValueFormatter<Date>() {
            @Override
            public String format(Date date) {
                // A null date formats as null; otherwise a Date at 1000 ms becomes "1000", the
                // form the parser reads back.
                return date != null ? Long.toString(date.getTime()) : null;
            }
        });
        formatter.addSingleValueFormatter(new SingleValueFormatter<Class>() {
            @Override
            public String format(Class clazz) {
                // Only the simple name is written, which the parser maps back through the
                // provider's classes.
                return clazz != null ? clazz.getSimpleName() : null;
            }
        });

        if (provider != null) {
            for (Class clazz : provider.sequence()) {
                for (Field field : ReflectionUtil.fieldsWithAnnotation(clazz, XSyncManyToOne.class)) {

                    // The referenced type must have exactly one Id-annotated field, because only
                    // that value is written for the reference.
                    List<Field> flds = ReflectionUtil.fieldsWithAnnotation(field.getType(), Id.class);
                    if (flds.size() == 0) {
                        Log.e("ASSISTEX", field.getType().getName() + " have no field with Id annotation");
                        throw new RuntimeException(field.getType().getName() + " have no field with Id annotation");
                    }
                    if (flds.size() > 1) {
                        Log.e("ASSISTEX", field.getType().getName() + " have more than one Id annotation");
                        throw new RuntimeException(field.getType().getName() + " have more than one Id annotation");
                    }

                    // The tag is the referencing field's name, so the parser's handler for the
                    // same field can match it.
                    formatter.addExternalHandler(field, new FormatterReferenceHandler(flds.get(0), field.getName()));
                }
            }
        }
    }

    public void format(OutputStream os, SyncMsg object, boolean wbxml) throws IOException {
        XmlSerializer serializer;

        if (wbxml) {
            // WBXML uses the same token tables that the parser facade reads with.
            WbxmlSerializer wbs = new ByteOffsetWbxmlSerializer();
            serializer = wbs;

            // set tag table
            wbs.setTagTable(0, XSyncTokenTable.TAGS);

            // set attr table
            wbs.setAttrStartTable(0, XSyncTokenTable.ATTR_STAR_VALUES);
        } else {
            serializer = new KXmlSerializer();
        }

        // Pretty printing is on only for text XML. The setting stays on the shared formatter after
        // this call.
        formatter.setPrettyPrint(!wbxml);

        serializer.setOutput(os, "UTF-8");
        // Writes a UTF-8 declaration marked standalone before the message body.
        serializer.startDocument("UTF-8", true);
        formatter.format(serializer, object);
        // The caller's stream is left open; only the document is ended.
        serializer.endDocument();
    }

    /**
     * Returns xml string representation of object
     *
     * @param object object to transform in xml
     * @return xml text
     * @throws IOException
     */
    public String format(SyncMsg object) throws IOException {
        // Writes no XML declaration and does not set pretty printing, so the output keeps whatever
        // the last stream format call set.
        KXmlSerializer ks = new KXmlSerializer();
        StringWriter sw = new StringWriter();
        ks.setOutput(sw);
        formatter.format(ks, object);
        // Flushes so buffered output reaches the StringWriter before it is read.
        ks.flush();
        return sw.toString();
    }

    public byte[] format(SyncMsg object, boolean wbxml) throws IOException {
        // 1024 is only the starting capacity; the buffer grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        format(os, object, wbxml);
        return os.toByteArray();
    }

    protected static final class FormatterReferenceHandler implements FormatterExternalHandler {

        Field field;

        String tagName;

        /**
         * Takes the referenced type's Id field and the name of the referencing field, which
         * becomes the tag.
         */
        public FormatterReferenceHandler(Field field, String tagName) {
            this.field = field;
            // external formatter need tag name in upper camel form
            this.tagName = tagName.substring(0, 1).toUpperCase() + tagName.substring(1);
        }

        @Override
        public void format(XmlSerializer serializer, Object o) throws IOException {
            Object value;

            if (o != null) {
                try {

                    // Reads the referenced entity's Id value. A null entity or a null id writes no
                    // element at all, which the parser treats as an unset reference.
                    value = field.get(o);

                    if (value != null) {
                        serializer.startTag(null, tagName);
                        // The id is written with toString, e.g. a Long 42 on a field named retail
                        // becomes <Retail>42</Retail>.
                        serializer.text(value.toString());
                        serializer.endTag(null, tagName);
                    }

                } catch (IllegalAccessException e) {
                    Log.e("ASSISTEX", e.getMessage(), e);
                    // Access failures become unchecked because format declares only IOException.
                    throw new RuntimeException(e);
                }

            }
        }

    }

}
