package com.taldetra.mob.android.scheduler.ui;

import android.preference.Preference;

/**
 * The chosen frequency code ("15m", "2h", "s") becomes the screen's frequency.
 */
class FrequencyChangeListener implements Preference.OnPreferenceChangeListener {

	final SchedulerPreferenceActivity activity;

	FrequencyChangeListener(SchedulerPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.frequency = (String) newValue;
		activity.refreshState();
		return true;
	}
}
