package com.brilario.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** "Today" for the document filters is [start of day, start of next day) in local time. */
public class ExtCalendarTest {

    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void dayWindowRunsFromMidnightToMidnightAcrossDaylightSaving() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2023, Calendar.MARCH, 26, 15, 40, 12);
        ExtCalendar now = new ExtCalendar(c.getTime());

        ExtCalendar start = now.rollToDayStart();
        ExtCalendar end = start.nextDay(1);

        c.set(2023, Calendar.MARCH, 26, 0, 0, 0);
        assertEquals(c.getTime(), start.getTime());
        c.set(2023, Calendar.MARCH, 27, 0, 0, 0);
        assertEquals(c.getTime(), end.getTime());
        // clocks went forward that night: the day has 23 hours
        assertEquals(23L * 3600 * 1000, end.getTimeInMillis() - start.getTimeInMillis());
        // the steps leave the calendars they start from as they were
        assertEquals(15, now.get(Calendar.HOUR_OF_DAY));
        assertEquals(26, start.get(Calendar.DAY_OF_MONTH));
    }
}
