/*
 * Shows the newly picked stop time as the preference summary and writes it as a long under
 * "time_to", the key DlinkControlTask reads and formats as the schedule stop.
 */
package by.draralor.grabber.mix;

import android.content.SharedPreferences;
import android.preference.Preference;

class TimeToChangeListener implements Preference.OnPreferenceChangeListener {
	final DlinkWidgetActivity activity;

	private final SharedPreferences.Editor editor;

	TimeToChangeListener(DlinkWidgetActivity activity, SharedPreferences.Editor e) {
		this.activity = activity;
		editor = e;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		preference.setSummary(newValue.toString());
		// The cast needs the preference to deliver a Long, and commit writes synchronously before
		// returning.
		editor.putLong("time_to", (Long) newValue);
		editor.commit();
		return true;
	}
}
