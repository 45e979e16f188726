/*
 * A time of day ordered by minutes since midnight, printed as two-digit HH:MM.
 */
package com.taldetra.mob.android.scheduler.ui;

/**
 * One time of day of a specific-times schedule.
 */
class TimeSlot implements Comparable<TimeSlot> {

	final int hour, minute;

	TimeSlot(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	@Override
	public int compareTo(TimeSlot other) {
		// Example: 9:30 is 570 and 8:15 is 495; the difference is 75, so 9:30 sorts after.
		return (hour * 60 + minute) - (other.hour * 60 + other.minute);
	}

	@Override
	public String toString() {
		return TimeFormatter.formatTime(hour, minute);
	}
}
