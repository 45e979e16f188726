package com.taldetra.mob.android.scheduler.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * A long click on the times row, at the given list position, removes every time slot.
 */
class TimeSlotLongClickListener implements AdapterView.OnItemLongClickListener {

	final SchedulerPreferenceActivity activity;
	final int position;

	TimeSlotLongClickListener(SchedulerPreferenceActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position != this.position)
			return false;
		activity.timeSlots.clear();
		activity.refreshState();
		return true;
	}
}
