package by.draralor.grabber.mix;

import android.content.SharedPreferences;
import android.preference.Preference;

class HostChangeListener implements Preference.OnPreferenceChangeListener {

	final DlinkWidgetActivity activity;

	private final SharedPreferences.Editor editor;

	HostChangeListener(DlinkWidgetActivity preferenceActivity,
			SharedPreferences.Editor editor) {
		this.activity = preferenceActivity;
		this.editor = editor;
	}

	/**
	 * Commits "dlink.host" plus the camera id. Returning false stops the preference from also
	 * storing the value under its own unsuffixed key.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		preference.setSummary(newValue.toString());
		editor.putString("dlink.host" + activity.cameraId, newValue.toString());
		editor.commit();
		return false;
	}
}
