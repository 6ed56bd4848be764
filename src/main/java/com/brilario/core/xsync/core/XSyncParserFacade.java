/*
 * Parses sync messages from WBXML bytes, XML text streams or strings into SyncMsg objects, using a
 * parser class that is loaded by name when this class is loaded. The constructor registers
 * converters for Date values in epoch milliseconds and for Class values given as simple names of
 * the provider's classes. For every XSyncManyToOne field in those classes it also registers a
 * handler that looks up the referenced id through the provider and stores the entity it finds.
 * Each parse entry point builds a pull parser for its format and delegates to the shared parser.
 * On XML errors it logs the position and the input, then rethrows.
 */
package com.brilario.core.xsync.core;

import android.util.Log;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.WbxmlParser;
import com.brilario.core.xsync.annotations.XSyncManyToOne;
import com.brilario.core.xsync.util.ReflectionUtil;
import com.brilario.core.xsync.util.XSyncTokenTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

import org.kxml.generator.runtime.Base64;
import org.kxml.generator.runtime.KxmlParser;
import org.kxml.generator.runtime.ParserExternalHandler;
import org.kxml.generator.runtime.SingleValueConverter;
import org.kxml.generator.runtime.XPPUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XSyncParserFacade {

    // parser
    protected KxmlParser<SyncMsg> parser;

    // if set to true, parser ignores references to objects that do not exist
    protected boolean skipIllegalReference = false;

    // entity classes by simple name
    protected final HashMap<String, Class> classesByName = new HashMap<String, Class>();

    // storage provider
    protected final XSyncProvider provider;

    /**
     * The parser implementation is resolved reflectively. If it cannot be loaded, the static
     * initializer throws and every later use of this class fails.
     */
    private static final String CLASS_NAME = "com.brilario.core.xsync.core.XSyncParserImpl";
    private static final Class implementation;
    static {
        try {
            implementation = Class.forName(CLASS_NAME);
        }
        catch (ClassNotFoundException cnf) {
            Log.e("ASSISTEX", "Parser class not found", cnf);
            throw new RuntimeException("Parser class not found", cnf);
        }
    }

    /**
     * Construct Xsync parser facade for objects parsing using WBXML or simple XML text notation
     * @param provider storage provider which manages all entities
     * @param skipIllegalReference ignore the reference to an object that does not exist
     */
    public XSyncParserFacade(XSyncProvider provider, boolean skipIllegalReference) {

        this.provider = provider;
        this.skipIllegalReference = skipIllegalReference;

        try {
            // Each facade creates its own parser instance, so the converters and handlers added
            // below belong to this facade only.
            this.parser = (KxmlParser<SyncMsg>) implementation.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable create parser", e);
        }

        // common parser's converters and handlers
        parser.addSingleValueConverter(new SingleValueConverter<Date>() {
            @Override
            public Date toValue(String text) {
                // Missing or empty text maps to null. Other text must be epoch milliseconds, e.g.
                // "1000" becomes one second after the epoch, and non-numeric text throws
                // NumberFormatException.
                if (text == null || "".equals(text)) return null;
                return new Date(Long.parseLong(text));
            }
        });
        parser.addSingleValueConverter(new SingleValueConverter<Class>() {
            @Override
            public Class toValue(String text) {
                if (text == null) return null;
                // Looked up at parse time in classesByName, which is filled later in this
                // constructor. Unknown names yield null rather than an error.
                return classesByName.get(text);
            }
        });


        // With a null provider no classes are registered, so Class values parse as null and no
        // reference handlers are added.
        if (provider != null) {
            for (Class clazz : provider.sequence()) {
                // Keyed by simple name, so of two sequence classes sharing a simple name the later
                // one wins.
                classesByName.put(clazz.getSimpleName(), clazz);
                for (Field field : ReflectionUtil.fieldsWithAnnotation(clazz, XSyncManyToOne.class)) {
                    // One handler per reference field, so the field is read as an id and looked up
                    // instead of parsed as a nested object.
                    parser.addExternalHandler(field, new ParserReferenceHandler(field, provider));
                }
            }
        }
    }

    /**
     * Construct Xsync parser facade for objects parsing using WBXML or simple XML text notation
     * @param provider storage provider which manages all entities
     */
    public XSyncParserFacade(XSyncProvider provider) {
        this(provider, false);
    }

    // will parse object from wbxml or text stream and returns it
    public SyncMsg parse(InputStream is, boolean wbxml) throws IOException, XmlPullParserException {

        // Declared outside the try so the catch can report the position of whichever parser was
        // created.
        XmlPullParser p = null;

        try {
            if (wbxml) {
                WbxmlParser wp = new WbxmlParser();

                // set tag table
                wp.setTagTable(0, XSyncTokenTable.TAGS);
                // set attr table
                wp.setAttrStartTable(0, XSyncTokenTable.ATTR_STAR_VALUES);

                // WBXML is decoded as UTF-8 with the same token tables that XSyncSerializerFacade
                // writes with, so both sides must keep them in step.
                wp.setInput(is, "UTF-8");
                p = wp;
            } else {
                // Text XML is read through an InputStreamReader given no charset, so the platform
                // default applies.
                p = new KXmlParser();
                ((KXmlParser) p).setInput(new InputStreamReader(is));
            }

            return parser.parse(p);
        } catch (XmlPullParserException e) {
            Log.e("ASSISTEX", "Parser exception", e);
            if (p != null) {
                printParserErrorPosition(p);
            }
            // Rethrown after logging so callers still receive the original failure.
            throw e;
        }
    }

    // will parse object from wbxml or text bytes array and returns it
    public SyncMsg parse(byte[] data, boolean wbxml) throws IOException, XmlPullParserException {
        InputStream is = new ByteArrayInputStream(data);

        try {
            return parse(is, wbxml);
        } catch (XmlPullParserException e) {
            if (data != null) {
                // On a parse failure the whole input is logged Base64-encoded so binary WBXML can
                // be inspected.
                Log.e("ASSISTEX", new String(Base64.encode(data)));
            }
            throw e;
        } finally {
            // Runs on every path, including the error path.
            is.close();
        }
    }

    /**
     * Handles plain XML text only; there is no WBXML option here.
     */
    public SyncMsg parse(String data) throws IOException, XmlPullParserException {
        KXmlParser kp = new KXmlParser();
        kp.setInput(new StringReader(data));
        try {
            return (SyncMsg) parser.parse(kp);
        } catch (XmlPullParserException e) {
            Log.e("ASSISTEX", "Parser exception", e);
            printParserErrorPosition(kp);
            // Logs the raw text after the position so the failing input can be matched to it.
            if (data != null) Log.e("ASSISTEX", data);
            throw e;
        }
    }

    /**
     * Builds one log line from the parser's current line, column, event, name and text. The event
     * type is shown as "?" when the parser cannot report it.
     */
    private static void printParserErrorPosition(XmlPullParser parser) {
        StringBuilder sb = new StringBuilder();
        sb.append("Error at line ").append(parser.getLineNumber());
        sb.append(" column ").append(parser.getColumnNumber());

        sb.append(". Parser event type ");
        try {
            sb.append(parser.getEventType());
        } catch (XmlPullParserException t) {
            sb.append("?");
        }

        sb.append(". Name: ").append(parser.getName());
        sb.append(". Text: ").append(parser.getText());

        Log.e("ASSISTEX", sb.toString());
    }


    // parser handler of object reference types
    protected class ParserReferenceHandler implements ParserExternalHandler {

        Field field;

        XSyncProvider provider;

        public ParserReferenceHandler(Field field, XSyncProvider provider) {
            this.field = field;
            this.provider = provider;

        }

        /**
         * Expects to be on the reference field's start tag. It reads the id text, finds the entity
         * through the provider and sets it on the object being parsed.
         */
        @Override
        public void parse(XmlPullParser p, Object parsedObject, String externalName) throws IOException, XmlPullParserException {

            // Moves past the start tag. An empty element leads straight to END_TAG, and the field
            // stays unset.
            p.next();

            if (p.getEventType() == XmlPullParser.TEXT) {
                String refId = p.getText();

                if (refId != null) {

                    XSyncItem item;

                    try {
                        // The id text is wrapped as a single-value UidImpl, e.g. text 42 becomes
                        // the uid "42", so only non-composite ids can be referenced this way.
                        item = provider.findObject(field.getType(), new UidImpl(refId));
                    } catch (XSyncException e) {
                        printParserErrorPosition(p);
                        // Storage errors become unchecked because this method declares only IO and
                        // XML exceptions.
                        throw new RuntimeException(e);
                    }

                    if (item != null) {
                        try {
                            // Stores the found item's content rather than the item, so the field
                            // holds the entity itself.
                            field.set(parsedObject, item.content());
                        } catch (Throwable t) {
                            Log.e("ASSISTEX", "Error set field value: " + field.getName());
                            printParserErrorPosition(p);
                            throw new RuntimeException(t);
                        }
                    } else {
                        String message = "Invalid object reference from " + parsedObject.getClass().getName() + " to " + field.getType().getName() + " with id=" + refId;
                        Log.e("ASSISTEX", message);
                        printParserErrorPosition(p);
                        // With skipIllegalReference set, a missing target is only logged and the
                        // field stays unset. Otherwise parsing stops here.
                        if (!skipIllegalReference) {
                            throw new RuntimeException(message);
                        }
                    }

                }

                // now event END_TAG
                p.next();
            }

            String name = field.getName();
            // The closing tag must be the field name with its first letter upper-cased, e.g. field
            // retail expects </Retail>, matching the tag names the serializer writes.
            XPPUtils.require(p, XmlPullParser.END_TAG, null, name.substring(0, 1).toUpperCase() + name.substring(1));
        }
    }
}
