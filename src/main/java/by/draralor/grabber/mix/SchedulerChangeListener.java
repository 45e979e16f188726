/*
 * Keeps the summaries of the scheduler checkbox and the nested scheduler screen in step with the
 * checkbox. Its return value decides whether the change is kept. Both branches notify the root
 * adapter, so the parent list redraws the changed summary.
 */
package by.draralor.grabber.mix;

import android.content.Context;
import android.preference.Preference;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Scheduler checkbox change. Turning it on is refused when the from and to times show the same
 * summary text.
 */
class SchedulerChangeListener implements Preference.OnPreferenceChangeListener {

	final DlinkWidgetActivity activity;

	private final Context context;

	SchedulerChangeListener(DlinkWidgetActivity preferenceActivity,
			Context context) {
		this.activity = preferenceActivity;
		this.context = context;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		boolean valid = true;

		// Only turning the scheduler on is checked; turning it off is always accepted.
		if (Boolean.TRUE.equals(newValue) && activity.timeFrom.getSummary().equals(activity.timeTo.getSummary())) {
			valid = false;
			Toast.makeText(
					context,
					context.getText(R.string.valid_date),
					Toast.LENGTH_LONG).show();
			activity.schedulerScreen.setSummary(activity.enabledText(false));
			activity.enableScheduler.setSummary(activity.enabledText(false));
			((BaseAdapter) activity.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		} else {
			// The preference here is the enable checkbox itself, so this call and the
			// enableScheduler call set the same summary.
			preference.setSummary(activity.enabledText(newValue));
			activity.schedulerScreen.setSummary(activity.enabledText(newValue));
			activity.enableScheduler.setSummary(activity.enabledText(newValue));
			((BaseAdapter) activity.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		}

		// Returning false leaves the checkbox in its previous state.
		return valid;
	}
}
