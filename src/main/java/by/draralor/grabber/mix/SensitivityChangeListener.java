package by.draralor.grabber.mix;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;

class SensitivityChangeListener implements Preference.OnPreferenceChangeListener {

	final DlinkWidgetActivity activity;

	private final SharedPreferences.Editor editor;

	SensitivityChangeListener(DlinkWidgetActivity preferenceActivity,
			SharedPreferences.Editor editor) {
		this.activity = preferenceActivity;
		this.editor = editor;
	}

	/**
	 * Commits "dlink.sensitivity" plus the camera id, and gives the dialog the new text, which
	 * setText also keeps under the unsuffixed key, as onCreate does. Returning false stops the
	 * preference from setting it a second time.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		preference.setSummary(newValue.toString());
		editor.putString("dlink.sensitivity" + activity.cameraId,
				newValue.toString());
		editor.commit();
		((EditTextPreference) preference).setText(newValue.toString());
		return false;
	}
}
