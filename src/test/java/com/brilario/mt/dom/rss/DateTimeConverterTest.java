/*
 * Checks that fromString reads an RFC-style date with a UTC offset as the matching instant, and
 * that toString's ISO output parses back to the same Date. Null input gives null, and a dotted
 * day-month-year string throws a RuntimeException.
 */
package com.brilario.mt.dom.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An RSS item's date arrives in RFC or ISO form and is kept in ISO form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateTimeConverterTest {

    @Test
    public void readsBothFormsAndWritesIso() {
        DateTimeConverter converter = new DateTimeConverter();
        Date rfc = (Date) converter.fromString("Tue, 3 Jun 2014 10:15:00 +0000");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, milliseconds included, before the set, so the instant can be
        // compared exactly.
        utc.clear();
        utc.set(2014, Calendar.JUNE, 3, 10, 15, 0);
        assertEquals(utc.getTime(), rfc);

        // Parsing toString's output back to an equal Date shows the ISO form keeps the whole
        // instant, down to the second.
        Date iso = (Date) converter.fromString(converter.toString(rfc));
        assertEquals(rfc, iso);
        assertNull(converter.fromString(null));
    }

    @Test(expected = RuntimeException.class)
    public void refusesOtherForms() {
        new DateTimeConverter().fromString("03.06.2014");
    }
}
