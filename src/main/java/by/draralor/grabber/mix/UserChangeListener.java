package by.draralor.grabber.mix;

import android.content.SharedPreferences;
import android.preference.Preference;

class UserChangeListener implements Preference.OnPreferenceChangeListener {

	final DlinkWidgetActivity activity;

	private final SharedPreferences.Editor editor;

	UserChangeListener(DlinkWidgetActivity preferenceActivity,
			SharedPreferences.Editor editor) {
		this.activity = preferenceActivity;
		this.editor = editor;
	}

	/**
	 * Commits "dlink.user" plus the camera id. Returning false keeps the value out of the
	 * unsuffixed preference key.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		preference.setSummary(newValue.toString());
		editor.putString("dlink.user" + activity.cameraId, newValue.toString());
		editor.commit();
		return false;
	}
}
