package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Time texts of the scheduler screens and notifications.
 */
public class TimeFormatter {

	/**
	 * Hour and minute as two digits each, e.g. 9 and 30 give "09:30".
	 */
	public static String formatTime(int hour, int minute) {
		return String.format("%02d:%02d", hour, minute);
	}

	/**
	 * A notification's time in the device's time format (12 or 24 hours).
	 */
	public static String format(long time, Context context) {
		return DateFormat.getTimeFormat(context).format(new Date(time));
	}
}
