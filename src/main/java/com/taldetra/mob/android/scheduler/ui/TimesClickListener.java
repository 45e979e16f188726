package com.taldetra.mob.android.scheduler.ui;

import android.app.TimePickerDialog;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Collections;

/**
 * A click on the times row asks for one more time of day; the picked time joins the sorted slots.
 */
class TimesClickListener implements Preference.OnPreferenceClickListener, TimePickerDialog.OnTimeSetListener {

	final SchedulerPreferenceActivity activity;

	TimesClickListener(SchedulerPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		new TimePickerDialog(activity, this, 9, 0, DateFormat.is24HourFormat(activity)).show();
		return true;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		activity.timeSlots.add(new TimeSlot(hourOfDay, minute));
		Collections.sort(activity.timeSlots);
		activity.refreshState();
	}
}
