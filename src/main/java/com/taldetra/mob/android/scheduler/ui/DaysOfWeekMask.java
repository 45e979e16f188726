package com.taldetra.mob.android.scheduler.ui;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Seven days as bits, Monday first: bit 0 is Monday and bit 6 is Sunday.
 */
class DaysOfWeekMask {

	int days;

	DaysOfWeekMask(int days) {
		this.days = days;
	}

	void set(int day, boolean set) {
		if (set)
			days |= (1 << day);
		else
			days &= ~(1 << day);
	}

	boolean isSet(int day) {
		return (days & (1 << day)) != 0;
	}

	boolean[] getBooleanArray() {
		boolean[] result = new boolean[7];
		for (int i = 0; i < 7; i++)
			result[i] = isSet(i);
		return result;
	}

	/**
	 * The day's name in the default locale; day 0 is Monday.
	 */
	static String getDayName(int day, boolean shortName) {
		DateFormatSymbols symbols = new DateFormatSymbols();
		// Calendar counts Sunday as 1 and Monday as 2.
		int calendarDay = (day + 1) % 7 + Calendar.SUNDAY;
		return (shortName ? symbols.getShortWeekdays() : symbols.getWeekdays())[calendarDay];
	}

	/**
	 * The chosen days' short names, e.g. "Mon, Wed"; no day chosen means every day.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if (isSet(i)) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(getDayName(i, true));
			}
		}
		return sb.length() == 0 ? "Every day" : sb.toString();
	}
}
