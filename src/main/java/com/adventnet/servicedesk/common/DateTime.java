/*
 * Turns named relative periods into inclusive epoch-millisecond bounds in the JVM's default time
 * zone. getFromToTimes first computes the start of today, the week, the month, the quarter and the
 * year. It then picks the period by key, and range turns the two dates into the pair.
 */
package com.adventnet.servicedesk.common;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;

/** Date ranges of the server's time zone; weeks start on Monday. */
public class DateTime {

	private DateTime() {
	}

	/**
	 * The first and the last millisecond of the period named by the key (today, yesterday, tomorrow,
	 * last_24_hrs, this_week, last_week, next_week, this_month or current_month, last_month, next_month,
	 * last_7/30/90_days and next_7/15/30/90_days counted with today, this_year, last_year, current_quater,
	 * last_quater); null for any other key.
	 */
	public static Long[] getFromToTimes(String key) {
		LocalDate today = LocalDate.now();
		// This is the Monday of the current Monday-to-Sunday week, so on a Sunday it goes back six
		// days.
		LocalDate week = today.with(DayOfWeek.MONDAY);
		LocalDate month = today.withDayOfMonth(1);
		// First month of the quarter: for May, (5 - 1) / 3 * 3 + 1 = 4, so the quarter starts on
		// April 1.
		LocalDate quarter = month.withMonth((month.getMonthValue() - 1) / 3 * 3 + 1);
		LocalDate year = today.withDayOfYear(1);
		// A null key makes the switch throw NullPointerException.
		switch (key) {
			case "today": return range(today, today.plusDays(1));
			case "yesterday": return range(today.minusDays(1), today);
			case "tomorrow": return range(today.plusDays(1), today.plusDays(2));
			case "last_24_hrs":
				long now = System.currentTimeMillis();
				// A rolling window that ends now and is not aligned to the start of a day.
				return new Long[] {now - 24 * 60 * 60 * 1000L, now};
			case "this_week": return range(week, week.plusWeeks(1));
			case "last_week": return range(week.minusWeeks(1), week);
			case "next_week": return range(week.plusWeeks(1), week.plusWeeks(2));
			case "this_month":
			case "current_month": return range(month, month.plusMonths(1));
			case "last_month": return range(month.minusMonths(1), month);
			case "next_month": return range(month.plusMonths(1), month.plusMonths(2));
			// Six days back plus today gives seven whole days; the 30- and 90-day cases follow the
			// same rule.
			case "last_7_days": return range(today.minusDays(6), today.plusDays(1));
			case "last_30_days": return range(today.minusDays(29), today.plusDays(1));
			case "last_90_days": return range(today.minusDays(89), today.plusDays(1));
			case "next_7_days": return range(today, today.plusDays(7));
			case "next_15_days": return range(today, today.plusDays(15));
			case "next_30_days": return range(today, today.plusDays(30));
			case "next_90_days": return range(today, today.plusDays(90));
			case "this_year": return range(year, year.plusYears(1));
			case "last_year": return range(year.minusYears(1), year);
			case "current_quater": return range(quarter, quarter.plusMonths(3));
			case "last_quater": return range(quarter.minusMonths(3), quarter);
			default: return null;
		}
	}

	/** From the start of the first day to the millisecond before the start of the end day. */
	private static Long[] range(LocalDate from, LocalDate end) {
		ZoneId zone = ZoneId.systemDefault();
		// Each bound is taken at the zone's start of day, so a day shortened or lengthened by a
		// daylight-saving shift keeps its real length; subtracting 1 makes the end inclusive.
		return new Long[] {from.atStartOfDay(zone).toInstant().toEpochMilli(), end.atStartOfDay(zone).toInstant().toEpochMilli() - 1};
	}
}
