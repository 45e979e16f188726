/*
 * Exercises the notification history screen under Robolectric against a freshly opened scheduler
 * database. Setup registers the types "alerts" and "news" in the app's meta-data, stores three
 * records two days apart and starts the screen for UiTestTask. It then fills a menu through the
 * screen's own onCreateOptionsMenu. The helpers read row titles, pick menu entries by title and
 * click rows. Each helper idles the main looper afterwards, so work the screen posted has run
 * before anything is asserted.
 */
package com.taldetra.mob.android.scheduler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.taldetra.mob.android.scheduler.ScheduledService;
import com.taldetra.mob.android.scheduler.database.SchedulerDatabase;
import com.taldetra.mob.android.scheduler.database.notification.NotificationRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The notification history screen over three stored notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryActivityTest {

	private Application app;
	private SQLiteDatabase db;
	private NotificationHistoryActivity a;
	private Menu menu;

	/**
	 * Text is derived from the title. created is day times 86,400,000 ms, so day 3 is 259,200,000
	 * ms after the epoch; the long literal keeps the product from overflowing int past day 24.
	 */
	private void store(String title, String type, int day, Intent intent) {
		NotificationRecord n = new NotificationRecord();
		n.setTitle(title);
		n.setText(title + " text");
		n.setNotificationType(type);
		n.setCreated(day * 86400000L);
		n.setIntent(NotificationRecord.intentToBytes(intent));
		n.save(db);
	}

	@Before
	public void openWithStoredNotifications() {
		app = RuntimeEnvironment.getApplication();
		Bundle settings = new Bundle();
		// The "news" filter picked later is one of these types; the bundle goes on the package's
		// application info, which is where manifest meta-data lives.
		settings.putString("SchedulerPreferenceActivity.notificationTypes", "alerts,news");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = settings;
		// each test is a new process: the library holds no open database yet
		ReflectionHelpers.setStaticField(SchedulerDatabase.class, "database", null);
		SchedulerDatabase.createDatabaseIfMissing(app);
		db = SchedulerDatabase.getInstance(app);
		// Stored oldest first while the screen lists newest first; only the middle record's intent
		// names no component, and it is the row expected to open nothing.
		store("Old", "alerts", 1, new Intent(app, SchedulerLogActivity.class));
		store("Middle", "news", 3, new Intent("taldetra-scheduler.nothing"));
		store("New", "alerts", 5, new Intent(app, SchedulerLogActivity.class));

		Intent start = new Intent(app, NotificationHistoryActivity.class).putExtra("taskClass", UiTestTask.class);
		a = Robolectric.buildActivity(NotificationHistoryActivity.class, start).create().start().resume().get();
		// The PopupMenu only supplies an empty Menu for the screen to fill and for select() to
		// search.
		menu = new PopupMenu(a, a.getListView()).getMenu();
		a.onCreateOptionsMenu(menu);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Titles of the rows as shown, after the header. */
	private String titles() {
		ListView list = a.getListView();
		StringBuilder sb = new StringBuilder();
		// Starts at 1 because position 0 is the header; each row's view is built anew and its
		// TextView with id 21991 read, and the trim leaves "" for an empty list.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(21991)).getText()).append(' ');
		return sb.toString().trim();
	}

	private void select(String title) {
		// Compares every top-level and submenu title and hands each match to
		// onOptionsItemSelected; the scan does not stop at the first match.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				if (title.equals(item.getSubMenu().getItem(j).getTitle().toString()))
					a.onOptionsItemSelected(item.getSubMenu().getItem(j));
			if (title.equals(item.getTitle().toString()))
				a.onOptionsItemSelected(item);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int position) {
		ListView list = a.getListView();
		// Position and id are both the adapter position with the header counted: under "New Middle
		// Old", click(3) hits Old and click(2) hits Middle.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsFiltersOpensDeletesAndOpensSettings() {
		assertEquals("New Middle Old", titles());
		select("news");
		assertEquals("Middle", titles());
		select("All");
		assertEquals("New Middle Old", titles());

		click(3);
		assertEquals(SchedulerLogActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(2); // stored with nothing to open
		assertNull(shadowOf(a).getNextStartedActivity());

		// Position 1 is the newest record, "New"; confirming the dialog removes it from the list
		// and from the table.
		a.getListView().getOnItemLongClickListener().onItemLongClick(a.getListView(), null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Middle Old", titles());
		assertEquals(2, NotificationRecord.loadAll(db).size());

		select("Settings");
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SchedulerPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(UiTestTask.class.getName(), settings.getStringExtra("task.class"));
	}

	@Test
	public void refreshRunsTheTaskWhichKeepsOnlyTheLimitDays() {
		select("Notification Limit");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // 3 days
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("notificationHistoryActivity.notificationLimit", -1));

		select("Refresh");
		Intent run = shadowOf(app).getNextStartedService();
		assertEquals(UiTestTask.class.getName(), run.getStringExtra("taskClass"));
		// The refresh only queues a service start, so the test builds the service from that
		// intent. Its own looper, read from the field mServiceLooper, runs the task before the
		// main looper delivers the run's end. With a 3-day limit and the newest at day 5, Old at
		// day 1 goes and Middle at day 3 stays.
		ScheduledService service = Robolectric.buildService(ScheduledService.class, run).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// the run's end reloads the list: the row over three days older than the newest is gone
		assertEquals("New Middle", titles());
	}

	@Test
	public void emptyListShowsItsHeader() {
		// Rows present keep the empty view at height 0; the table is emptied behind the screen,
		// and the header click comes before the emptied list and the height of 140.
		assertEquals(0, a.emptyView.getMaxHeight());
		NotificationRecord.deleteAll(db);
		click(0);
		assertEquals("", titles());
		assertEquals(140, a.emptyView.getMaxHeight());
	}
}
