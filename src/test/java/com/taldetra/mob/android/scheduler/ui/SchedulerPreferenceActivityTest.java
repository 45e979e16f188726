/*
 * Opens the settings screen with a cron string and a task class name, edits rows by list position
 * through the dialogs they open, and reads what the screen saves. The save happens on pause as a
 * started service whose intent carries the schedule under "cron" plus boolean flags. Several
 * specific times become several expressions joined by "|". The tests cover parsing into summaries
 * and re-serialising, where day ranges become comma lists and Sunday 0 becomes 7. They also cover
 * resetting times, editing the window and days, and per-type boxes from manifest meta-data.
 */
package com.taldetra.mob.android.scheduler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.taldetra.mob.android.scheduler.ScheduleManager;
import com.taldetra.mob.android.scheduler.ScheduledService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The schedule settings screen. List rows: 3 days, 4 frequency, 5 times, 6 from, 7 to, 9 the
 * status-bar box.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerPreferenceActivityTest {

	private static ActivityController<SchedulerPreferenceActivity> open(String cron) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedulerPreferenceActivity.class);
		intent.putExtra("cron", cron);
		intent.putExtra("task.class", UiTestTask.class.getName());
		return Robolectric.buildActivity(SchedulerPreferenceActivity.class, intent).setup();
	}

	private static Preference row(SchedulerPreferenceActivity a, int position) {
		return (Preference) a.getListView().getAdapter().getItem(position);
	}

	/**
	 * Joins with " | " and no leading separator, so rows 3 and 4 of "0 8-20/2 * * 1,3" give "Mon,
	 * Wed | Every 2 Hours".
	 */
	private static String summaries(SchedulerPreferenceActivity a, int... positions) {
		StringBuilder sb = new StringBuilder();
		for (int p : positions)
			sb.append(sb.length() > 0 ? " | " : "").append(row(a, p).getSummary());
		return sb.toString();
	}

	private static void click(SchedulerPreferenceActivity a, int position) {
		ListView list = a.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the dialog just opened (frequency list). */
	private static void choose(int item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * updateTime only moves the picker; the positive button is what passes the hour and minute on.
	 */
	private static void pickTime(int hour, int minute) {
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pausing triggers the save; the started service is taken before resuming, so each call yields
	 * that pause's intent and leaves the screen live for more clicks.
	 */
	private static Intent leave(ActivityController<SchedulerPreferenceActivity> c) {
		c.pause();
		Intent saved = shadowOf(c.get()).getNextStartedService();
		c.resume();
		return saved;
	}

	@Test
	public void loadsEditsSavesAndReopensTheSchedule() {
		// Minute 0 of every second hour from 8 to 20 on days 1 and 3, shown as Every 2 Hours, From
		// 08:00, To 20:00.
		ActivityController<SchedulerPreferenceActivity> c = open("0 8-20/2 * * 1,3");
		SchedulerPreferenceActivity a = c.get();
		assertEquals("Mon, Wed | Every 2 Hours | From 08:00 | To 20:00", summaries(a, 3, 4, 6, 7));

		click(a, 4);
		choose(2); // Every 15 Minutes
		// The 8-20 window is kept and the step moves to the minute field.
		assertEquals("*/15 8-20 * * 1,3", leave(c).getStringExtra("cron"));

		click(a, 4);
		choose(8); // Select At what Times
		click(a, 5);
		pickTime(18, 30);
		click(a, 5);
		pickTime(9, 0);
		click(a, 9); // status bar notifications off
		Intent saved = leave(c);
		// One expression per time, sorted by time though 18:30 was picked first, each with the
		// same days.
		assertEquals("0 9 * * 1,3|30 18 * * 1,3", saved.getStringExtra("cron"));
		assertFalse(saved.getBooleanExtra("cron.statusBar", true));
		assertTrue(saved.getBooleanExtra("cron.enabled", false));

		// the service's save path stores it; the settings opened again show it back
		ScheduledService service = Robolectric.buildService(ScheduledService.class, saved).create().startCommand(0, 1).get();
		// Running the service's looper here lets its save finish before the settings are reopened.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		ScheduleManager.getInstance().openSettings(a, UiTestTask.class);
		Intent reopen = shadowOf(a).getNextStartedActivity();
		SchedulerPreferenceActivity b = Robolectric.buildActivity(SchedulerPreferenceActivity.class, reopen).setup().get();
		// The title is UiTestTask.getName() followed by " Configuration".
		assertEquals("Camera check Configuration", b.getTitle().toString());
		assertEquals("Mon, Wed | At Specific Times | [09:00, 18:30] click to add, long click to reset", summaries(b, 3, 4, 5));
		assertFalse(((CheckBoxPreference) row(b, 9)).isChecked());
	}

	@Test
	public void loadsMinuteStepsSingleTimesAndTheDefault() {
		ActivityController<SchedulerPreferenceActivity> c = open("*/30 7-22 * * 0");
		assertEquals("Sun | Every 30 Minutes | From 07:00 | To 22:00", summaries(c.get(), 3, 4, 6, 7));
		// Sunday parsed from 0 is written back as 7.
		assertEquals("*/30 7-22 * * 7", leave(c).getStringExtra("cron"));

		// A single time opens in the specific-times mode with the From row disabled, and the 1-5
		// range is saved as a comma list.
		c = open("30 7 * * 1-5");
		assertEquals("Mon, Tue, Wed, Thu, Fri | At Specific Times | [07:30] click to add, long click to reset",
				summaries(c.get(), 3, 4, 5));
		assertFalse(row(c.get(), 6).isEnabled());
		assertEquals("30 7 * * 1,2,3,4,5", leave(c).getStringExtra("cron"));

		// With no cron the screen falls back to every 2 hours from 8 to 20 on all seven days.
		c = open(null);
		assertEquals("Mon, Tue, Wed, Thu, Fri, Sat, Sun | Every 2 Hours", summaries(c.get(), 3, 4));
		assertEquals("0 8-20/2 * * 1,2,3,4,5,6,7", leave(c).getStringExtra("cron"));
	}

	@Test
	public void longClickOnTheTimesRowResetsTheTimes() {
		ActivityController<SchedulerPreferenceActivity> c = open("30 7 * * 1|0 12 * * 1");
		ListView list = c.get().getListView();
		// Only the times row handles a long click: position 4 returns false, while position 5
		// resets and returns true.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4));
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5));
		assertEquals("Click to select what time", row(c.get(), 5).getSummary());
		// no time left: the first save takes 9:00
		assertEquals("0 9 * * 1", leave(c).getStringExtra("cron"));
	}

	@Test
	public void windowAndDaysPickedOnTheScreenReachTheCron() {
		ActivityController<SchedulerPreferenceActivity> c = open("0 8-20/2 * * 1,3");
		SchedulerPreferenceActivity a = c.get();
		click(a, 6);
		// From 10:15 is shown and saved as hour 10; the window keeps whole hours and its 2-hour
		// step.
		pickTime(10, 15);
		click(a, 7);
		pickTime(18, 0);
		click(a, 3);
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		// Items count from Monday at 0; the positive button adds the day to Mon, Wed.
		days.getListView().performItemClick(null, 4, 4); // Friday
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mon, Wed, Fri | From 10:00 | To 18:00", summaries(a, 3, 6, 7));
		assertEquals("0 10-18/2 * * 1,3,5", leave(c).getStringExtra("cron"));
	}

	@Test
	public void notificationTypesFromTheSettingsGetTheirOwnBoxes() {
		Bundle settings = new Bundle();
		settings.putString("SchedulerPreferenceActivity.notificationTypes", "alerts,news");
		settings.putString("SchedulerPreferenceActivity.notificationTypesLabels", "Alerts,News");
		// news starts with the status bar off and sound on; alerts, given no defaults, saves with
		// the status bar on.
		settings.putString("SchedulerPreferenceActivity.notificationTypes.defaultSettings.news", "statusBar=disabled,sound=enabled");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = settings;

		ActivityController<SchedulerPreferenceActivity> c = open("0 8-20/2 * * 1,3");
		assertEquals("News Options", row(c.get(), 13).getTitle());
		Intent saved = leave(c);
		assertEquals(2, saved.getStringArrayExtra("notificationTypes").length);
		assertTrue(saved.getBooleanExtra("cron.statusBar.alerts", false));
		assertFalse(saved.getBooleanExtra("cron.statusBar.news", true));
		assertTrue(saved.getBooleanExtra("cron.sound.news", false));
		// With types configured each flag is saved per type as "cron.statusBar.<type>", and the
		// plain "cron.statusBar" is left out.
		assertFalse(saved.hasExtra("cron.statusBar"));
	}
}
