/*
 * Per-camera settings screen, opened with the camera's name and id as extras. onCreate fills the
 * host, port, user, password and sensitivity preferences from keys that carry the id as a suffix.
 * It then attaches listeners that write changes back under the same suffixed keys through one
 * shared Editor. The scheduler fields are package-visible so SchedulerChangeListener can update
 * their summaries. applySchedule sends a state to this one camera through DlinkControlTask.
 */
package by.draralor.grabber.mix;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import by.draralor.grabber.mix.dlink.DlinkControlTask;
import by.draralor.grabber.mix.widget.component.MultiSelectListPreference;
import by.draralor.grabber.mix.widget.component.TimePreference;

public class DlinkWidgetActivity extends PreferenceActivity {

	private EditTextPreference hostPref;
	private EditTextPreference portPref;
	private EditTextPreference userPref;
	private EditTextPreference passwordPref;
	private EditTextPreference sensitivityPref;
	private MultiSelectListPreference days;
	private String cameraName;
	/**
	 * Suffix for every per-camera key; the change listeners read it when they write.
	 */
	String cameraId;
	private boolean resetting;

	PreferenceScreen schedulerScreen;
	CheckBoxPreference enableScheduler;
	TimePreference timeFrom;
	TimePreference timeTo;

	/**
	 * Joins the names with commas and cuts each name longer than one character to three. For
	 * example, Monday and Tuesday give "Mon,Tue", and a null array gives an empty string.
	 */
	String formatDays(Object[] dayNames) {
		String c = "";
		if (dayNames != null) {
			int i = 0;
			for (Object dayName : dayNames) {
				String s = dayName.toString();
				if (s.length() > 1)
					s = s.substring(0, 3);

				if (i == 0)
					c = s;
				else {
					c += "," + s;
				}
				i++;
			}
		}
		return c;
	}

	/**
	 * Unchecks the scheduler, shows it as disabled on both summaries and sends false to the
	 * camera.
	 */
	final void resetScheduler() {
		resetting = true;
		enableScheduler.setChecked(false);
		schedulerScreen.setSummary(enabledText(false));
		enableScheduler.setSummary(enabledText(false));
		applySchedule(false);
	}

	void applySchedule(Object newValue) {
		// The value must be a Boolean or null for the cast to succeed.
		new DlinkControlTask(this, (Boolean) newValue).execute(cameraId);
	}

	final String enabledText(Object newValue) {
		Resources res = getResources();
		// Boolean.parseBoolean ignores case, so only the text "true", in any case, gives the
		// enabled label.
		return Boolean.parseBoolean(newValue.toString()) ? res
				.getString(R.string.enabled) : res.getString(R.string.disabled);
	}

	@Override
	public void onBackPressed() {
		Log.i("Preferences", "onBackPressed");
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded before the try, so findPreference below can resolve the keys.
		addPreferencesFromResource(R.xml.pref);
		try {

			Bundle extras = getIntent().getExtras();

			resetting = false;

			if (extras != null) {
				cameraName = extras.getString("dlink.came_name");
				cameraId = extras.getString("dlink.came_id");

				// Without both values, the screen keeps the plain XML preferences and gets no
				// listeners.
				if (cameraName == null || cameraId == null)
					return;

				setTitle(getTitle() + " " + cameraName);

				hostPref = (EditTextPreference) findPreference("dlink.host");
				portPref = (EditTextPreference) findPreference("dlink.port");
				userPref = (EditTextPreference) findPreference("dlink.user");
				passwordPref = (EditTextPreference) findPreference("dlink.password");
				sensitivityPref = (EditTextPreference) findPreference("dlink.sensitivity");

				enableScheduler = (CheckBoxPreference) findPreference("enable_scheduler");

				timeFrom = (TimePreference) findPreference("time_from");
				timeTo = (TimePreference) findPreference("time_to");

				days = (MultiSelectListPreference) findPreference("sc_cron_days");

				schedulerScreen = (PreferenceScreen) findPreference("scheduler_screen");

				SharedPreferences p = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				// One Editor is shared by the text listeners, and each listener commits after its
				// put.
				SharedPreferences.Editor editor = p.edit();

				String host = p.getString("dlink.host" + cameraId, "");
				String port = p.getString("dlink.port" + cameraId, "");
				String user = p.getString("dlink.user" + cameraId, "");
				String password = p.getString("dlink.password" + cameraId, "");
				String sensitivity = p.getString("dlink.sensitivity"
						+ cameraId, "90");
				// Unlike the fields above, this key has no camera suffix.
				Boolean schedulerEnabled = p.getBoolean(
						"enable_scheduler", false);

				days.setSummary(formatDays(days.getSelectedEntries()));

				// An empty stored sensitivity falls back to 90, and an empty port falls back to 80
				// below.
				if (sensitivity == null || sensitivity.length() == 0)
					sensitivity = "90";

				if (port == null || port.length() == 0)
					port = "80";

				hostPref.setSummary(host);
				portPref.setSummary(port);
				userPref.setSummary(user);
				// The text fields get this camera's values, so their dialogs open showing them.
				hostPref.setText(host);
				portPref.setText(port);
				userPref.setText(user);
				
				sensitivityPref.setText(sensitivity);

				// The password itself is never put in the field; a non-empty one only masks the
				// summary.
				if (password.length() > 0) {
					passwordPref.setSummary("*******");
				}

				sensitivityPref.setSummary(sensitivity + " %");
				schedulerScreen.setSummary(enabledText(schedulerEnabled));

				hostPref.setOnPreferenceChangeListener(new HostChangeListener(this, editor));
				portPref.setOnPreferenceChangeListener(new PortChangeListener(this, editor));
				userPref.setOnPreferenceChangeListener(new UserChangeListener(this, editor));
				passwordPref.setOnPreferenceChangeListener(new PasswordChangeListener(this, editor));
				sensitivityPref.setOnPreferenceChangeListener(new SensitivityChangeListener(this, editor));
						
				enableScheduler.setOnPreferenceChangeListener(new SchedulerChangeListener(this,this));
				days.setOnPreferenceChangeListener(new DaysChangeListener(this));
				timeFrom.setOnPreferenceChangeListener(new TimeFromChangeListener(this, editor));
				timeTo.setOnPreferenceChangeListener(new TimeToChangeListener(this, editor));
			}
		} catch (Exception ex) {
			Log.e("Preferences", ex.toString());
		}
	}
}
