package by.draralor.grabber.mix;

import android.content.SharedPreferences;
import android.preference.Preference;

class PortChangeListener implements Preference.OnPreferenceChangeListener {

	final DlinkWidgetActivity activity;

	private final SharedPreferences.Editor editor;

	PortChangeListener(DlinkWidgetActivity preferenceActivity,
			SharedPreferences.Editor editor) {
		this.activity = preferenceActivity;
		this.editor = editor;
	}

	/**
	 * Commits "dlink.port" plus the camera id. Returning false keeps the value out of the
	 * unsuffixed preference key.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		preference.setSummary(newValue.toString());
		editor.putString("dlink.port" + activity.cameraId, newValue.toString());
		editor.commit();
		return false;
	}
}
