/*
 * Reacts to a change of the multi-select days preference by showing the formatted selection as its
 * summary. When the scheduler checkbox is on, it also sends the schedule right away.
 */
package by.draralor.grabber.mix;

import android.preference.Preference;

import by.draralor.grabber.mix.widget.component.MultiSelectListPreference;

class DaysChangeListener implements Preference.OnPreferenceChangeListener {
	final DlinkWidgetActivity activity;

	DaysChangeListener(DlinkWidgetActivity activity) {
		this.activity = activity;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		preference.setSummary(activity.formatDays(((MultiSelectListPreference) preference).syncSelectedEntries(newValue.toString())));
		// With the scheduler off nothing is sent here, and returning true still lets the
		// preference store the value.
		if( activity.enableScheduler.isChecked() ){
			// The preference stores the value only after this returns; the push reads it now.
			((MultiSelectListPreference) preference).setValue(newValue.toString());
			activity.applySchedule(true);
		}
		return true;
	}
}
