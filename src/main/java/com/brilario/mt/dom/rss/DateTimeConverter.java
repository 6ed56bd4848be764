/*
 * Converts java.util.Date values to and from single text values for XStream. It writes an
 * ISO-style local timestamp and reads either that form or the RFC 822 style found in RSS dates.
 */
package com.brilario.mt.dom.rss;

import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeConverter implements SingleValueConverter {

    private SimpleDateFormat rfcFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    
    @Override
    public String toString(Object o) {
        // The pattern has no zone field, so written values are in the JVM's default time zone and
        // the offset is lost.
        return isoFormat.format(o);
    }

    @Override
    public Object fromString(String s) {
        if (s != null)
            try {
                // The ISO pattern is tried first. A value that fails it, such as one with a
                // weekday name and zone offset, is retried with the RFC pattern. If both fail, the
                // second ParseException is wrapped in a RuntimeException.
                return isoFormat.parse(s);
            } catch (ParseException e) {
                try {
                    return rfcFormat.parse(s);
                } catch (ParseException ex) {
                    throw new RuntimeException(ex);
                }
            }
        // A null input yields null rather than an exception.
        return null;
    }

    @Override
    public boolean canConvert(Class clazz) {
        return Date.class.equals(clazz);
    }
}
