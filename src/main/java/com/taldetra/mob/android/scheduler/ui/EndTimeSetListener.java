/*
 * Stores the hour and minute picked in a time dialog as the activity's window end, then has the
 * activity refresh its shown state from the new values.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * The picked time ends the window.
 */
class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {

	final SchedulerPreferenceActivity activity;

	EndTimeSetListener(SchedulerPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		activity.toHour = hourOfDay;
		activity.toMinute = minute;
		activity.refreshState();
	}
}
