/*
 * Stores the hour and minute picked in a time dialog as the activity's window start, then has the
 * activity refresh its shown state from the new values.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * The picked time starts the window.
 */
class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {

	final SchedulerPreferenceActivity activity;

	StartTimeSetListener(SchedulerPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		activity.fromHour = hourOfDay;
		activity.fromMinute = minute;
		activity.refreshState();
	}
}
