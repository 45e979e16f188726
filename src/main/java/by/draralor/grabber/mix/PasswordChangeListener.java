/*
 * Saves a changed camera password under "dlink.password" plus the camera id and masks the summary.
 */
package by.draralor.grabber.mix;

import android.content.SharedPreferences;
import android.preference.Preference;

class PasswordChangeListener implements Preference.OnPreferenceChangeListener {

	final DlinkWidgetActivity activity;

	private final SharedPreferences.Editor editor;

	PasswordChangeListener(DlinkWidgetActivity preferenceActivity,
			SharedPreferences.Editor editor) {
		this.activity = preferenceActivity;
		this.editor = editor;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		preference.setSummary("******");
		editor.putString("dlink.password" + activity.cameraId,
				newValue.toString());
		editor.commit();
		// Returning false keeps the preference from saving the value under its own unsuffixed key,
		// and the dialog text is left as it was.
		return false;
	}
}
