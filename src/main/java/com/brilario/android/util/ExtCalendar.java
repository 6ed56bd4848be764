package com.brilario.android.util;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A calendar in the default time zone. Its steps return a new calendar and leave this one as it
 * is, so the start and the end of a period can both be taken from one value.
 */
public class ExtCalendar extends GregorianCalendar {

	public ExtCalendar() {
		super();
	}

	public ExtCalendar(Date date) {
		super();
		setTime(date);
	}

	/**
	 * Midnight (00:00:00.000) of the same day.
	 */
	public ExtCalendar rollToDayStart() {
		ExtCalendar c = (ExtCalendar) clone();
		c.set(HOUR_OF_DAY, 0);
		c.set(MINUTE, 0);
		c.set(SECOND, 0);
		c.set(MILLISECOND, 0);
		return c;
	}

	/**
	 * The same time of day some calendar days later (earlier when negative). Across a daylight
	 * saving change such a day lasts 23 or 25 hours.
	 */
	public ExtCalendar nextDay(int days) {
		return step(DAY_OF_MONTH, days);
	}

	/**
	 * Some months later (earlier when negative). A day past the end of the target month becomes
	 * its last day: 31 March minus one month is 28 or 29 February.
	 */
	public ExtCalendar nextMonth(int months) {
		return step(MONTH, months);
	}

	private ExtCalendar step(int field, int amount) {
		ExtCalendar c = (ExtCalendar) clone();
		c.add(field, amount);
		return c;
	}
}
