/*
 * Shows stored scheduler notifications, newest first, in a list whose row views are built in code.
 * onCreate ensures the database exists, opens the shared connection, loads every record once and
 * hands them to a NotificationAdapter through refreshList. The options menu changes the keep-days
 * preference, asks ScheduleManager to run or configure the task, or sets a type filter that
 * refreshList passes to the adapter. Broadcast receivers for start and end actions derived from
 * the task class are registered in onStart and removed in onStop.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetra.mob.android.scheduler.TaskProvider;
import com.taldetra.mob.android.scheduler.database.SchedulerDatabase;
import com.taldetra.mob.android.scheduler.database.notification.NotificationRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotificationHistoryActivity extends ListActivity {

	/**
	 * Looks up a platform drawable by name once at class load; getIdentifier yields 0 when no such
	 * resource exists.
	 */
	static int listSelectorBackground = Resources
			.getSystem().getIdentifier("list_selector_background",
					"drawable", "android");

	/**
	 * Loaded once in onCreate; refreshList reuses this list and does not re-query the database.
	 */
	ArrayList<NotificationRecord> notifications;
	TextView emptyView;
	NotificationAdapter adapter;
	/**
	 * Read from the "taskClass" extra in onCreate. onStart dereferences it, so launching without
	 * that extra fails there.
	 */
	Class<? extends TaskProvider> taskClass;
	SQLiteDatabase database;

	final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d");
	final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

	private LinearLayout createLinearLayout(final Context context,
			final int orientation, final int width, final int height,
			final int weight) {
		final LinearLayout starter = new LinearLayout(context);
		starter.setOrientation(orientation);
		starter.setLayoutParams(new LayoutParams(width, height, weight));
		return starter;
	}

	/**
	 * Builds one row: a vertical container with a 30-pixel icon beside a bold one-line title, then
	 * a two-line message with a time label at the bottom right, plus an arrow pinned to the right
	 * edge. The fixed ids let each view be found later by id.
	 */
	final RelativeLayout createItemLayout(final Context context) {
		final RelativeLayout layout = createRelativeLayout(context,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0);

		final LinearLayout starter = createLinearLayout(context,
				LinearLayout.VERTICAL, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, 0);
		starter.setId(21989);
		starter.setPadding(5, 7, 0, 0);

		final LinearLayout row1 = createLinearLayout(context,
				LinearLayout.HORIZONTAL, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 0);
		final LinearLayout row = createLinearLayout(context,
				LinearLayout.HORIZONTAL, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 0);

		final ImageView titleImg = new ImageView(context);
		titleImg.setId(21992);
		titleImg.setScaleType(ScaleType.FIT_CENTER);
		titleImg.setPadding(3, 3, 0, 0);
		titleImg.setLayoutParams(new LinearLayout.LayoutParams(30, 30));
		row1.addView(titleImg);

		final TextView titleView = createTextView(context, 21991,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1, null);
		titleView.setPadding(4, 0, 0, 0);
		titleView.setSingleLine();
		titleView.setEllipsize(TruncateAt.MARQUEE);
		titleView.setTextAppearance(context,
				android.R.style.TextAppearance_Medium_Inverse);
		titleView.setTypeface(null, Typeface.BOLD);
		row1.addView(titleView);

		final ImageView arrowImg = new ImageView(context);
		arrowImg.setId(21993);
		arrowImg.setScaleType(ScaleType.FIT_CENTER);

		final RelativeLayout.LayoutParams arrowImgParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowImgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrowImgParams.addRule(RelativeLayout.ALIGN_TOP);
		arrowImgParams.rightMargin = 3;
		arrowImg.setLayoutParams(arrowImgParams);
		layout.addView(arrowImg);

		final TextView messageView = createTextView(context, 21994,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, null);

		row.setPadding(7, 0, 0, 3);
		messageView.setEllipsize(TruncateAt.MARQUEE);
		messageView.setLines(2);
		messageView.setTextAppearance(context,
				android.R.style.TextAppearance_Small_Inverse);

		row.addView(messageView);

		final LinearLayout.LayoutParams timeLabelParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		timeLabelParams.gravity = Gravity.RIGHT
				| Gravity.BOTTOM;
		timeLabelParams.rightMargin = 3;

		// Because layout params are supplied, createTextView ignores the width, height and weight
		// arguments, including the -1.
		final TextView timeView = createTextView(context, 21995,
				LayoutParams.FILL_PARENT,
				LayoutParams. FILL_PARENT, -1, timeLabelParams);
		timeView.setEllipsize(TruncateAt.MARQUEE);
		timeView.setPadding(0, 0, 5, 0);
		timeView.setTextAppearance(context,
				android.R.style.TextAppearance_Small_Inverse);

		row.addView(timeView);

		layout.addView(starter);

		starter.addView(row1);
		starter.addView(row);
		return layout;
	}

	private RelativeLayout createRelativeLayout(final Context context,
			final int height, final int width, final int weight) {
		final RelativeLayout layout = new RelativeLayout(
				context);
		return layout;
	}

	/**
	 * With null params it builds weighted, vertically centered LinearLayout params from the
	 * arguments; otherwise it uses the given params unchanged.
	 */
	private TextView createTextView(final Context context, final int id,
			final int width, final int height, final int weight,
			LinearLayout.LayoutParams params) {
		final TextView view = new TextView(context);
		view.setId(id);
		if (params == null) {
			params = new LinearLayout.LayoutParams(width, height, weight);
			params.gravity = Gravity.CENTER_VERTICAL;
			view.setLayoutParams(params);
		} else {
			view.setLayoutParams(params);
		}
		return view;
	}

	private void addEmptyHeader() {
		emptyView = new TextView(this);
		// Header shown only when the list is empty. It starts at height 0 so it takes no space
		// until updateEmptyView enlarges it.
		emptyView.setId(-99);
		emptyView.setPadding(20, 20, 20, 20);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setText("Empty List\n(click to refresh)");
		emptyView.setTextSize(20);
		emptyView.setTextColor(Color.BLACK);
		emptyView.setHeight(0);
		// Added in onCreate before refreshList first calls setListAdapter, so it is in place when
		// the adapter is attached.
		this.getListView().addHeaderView(emptyView);
	}

	final void updateEmptyView() {
		// A null list keeps the header hidden; only an empty loaded list shows it, at 140 pixels.
		if (notifications != null && notifications.size() == 0) {
			emptyView.setHeight(140);
		} else {
			emptyView.setHeight(0);
		}
	}

	final void refreshList() {
		// The first call creates and attaches the adapter; later calls pass the same list and the
		// current type filter to it.
		if (adapter == null) {
			adapter = new NotificationAdapter(NotificationHistoryActivity.this,
					this, notifications, typeFilter);
			setListAdapter(adapter);
		} else {
			adapter.setData(notifications, typeFilter);
			
		}
		updateEmptyView();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code with non-null data is passed to ScheduleManager; all other
		// results are ignored.
		if (919817235 == requestCode) {
			if(data != null){
				com.taldetra.mob.android.scheduler.ScheduleManager.getInstance().handleResult(this, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content view is set, and getListView below
		// sets one.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		final Resources r = getResources();
		int listLayoutId = r.getIdentifier(
				"taldetra_notification_history_header", "layout",
				getPackageName());
		final String windowTitle = getIntent().getStringExtra("windowTitle");
		setTitle(windowTitle == null ? "Notification History" : windowTitle);

		taskClass = (Class<? extends TaskProvider>) getIntent().getSerializableExtra("taskClass");

		final ListView mainListView = getListView();

		mainListView.setBackgroundColor(Color.WHITE);
		// A white cache color hint matches the white background, so rows do not flash dark while
		// scrolling.
		mainListView.setCacheColorHint(Color.WHITE);
		mainListView.setDrawingCacheBackgroundColor(Color.WHITE);
		mainListView.setDrawingCacheEnabled(true);

		// The file must exist first, because the shared connection is opened read-write without a
		// create flag.
		SchedulerDatabase.createDatabaseIfMissing(this);
		database = SchedulerDatabase
				.getDatabase(this);

	
		notifications = NotificationRecord.loadAll(database);
		addEmptyHeader();

		refreshList();

		mainListView.setOnItemClickListener(new ItemClickListener(this));
		mainListView.setOnItemLongClickListener(new ItemLongClickListener(this));
	}

	/**
	 * Filled on the first menu build; while it stays null, the type submenu is attempted again on
	 * later builds.
	 */
	private String[] notificationTypes;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(notificationTypes == null) {
			final String notificationTypesStr = ActivityChecker.getString(this, "SchedulerPreferenceActivity.notificationTypes", null);
			if(notificationTypesStr == null || "".equals(notificationTypesStr.trim())) {
				
			} else {
				// Example: "news,sport" gives items news (id 0) and sport (id 1), then All (id 2).
				// Item ids are not used for dispatch; titles are.
				notificationTypes = notificationTypesStr.split(",");
				SubMenu typeFilterMenu = menu.addSubMenu("Filter by type");
				for(int i = 0; i < notificationTypes.length; i++) {
					typeFilterMenu.add(0, i, i, notificationTypes[i]);
				}
				// Needed because a value such as "," passes the blank check yet splits to an empty
				// array, in which case no All item is added.
				if(notificationTypes.length > 0) {
					typeFilterMenu.add(0, notificationTypes.length, notificationTypes.length, "All");
				}
			}
		}

		// onOptionsItemSelected dispatches on these exact titles.
		menu.add(1, 0, 0, "Notification Limit");
		menu.add("Refresh");
		menu.add("Settings");
		return true;
	}

	private void showLimitDialog() {
		final SharedPreferences scp = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = scp.edit();

		final CharSequence[] items = { "1 day", "2 days", "3 days", "Ever" };
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Keep notifications of...");
		final int daysLimit = scp.getInt(
				"notificationHistoryActivity.notificationLimit", -1);
		int initialSelectedItem;
		if (daysLimit != -1) {
			// Example: a stored 2 preselects index 1, "2 days". The stored -1 preselects the last
			// item, "Ever".
			initialSelectedItem = daysLimit - 1;
		} else {
			initialSelectedItem = items.length - 1;
		}
		builder.setSingleChoiceItems(items, initialSelectedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int item) {
						String valChoice = (String) items[item];
						if (valChoice.startsWith("Ever")) {
							valChoice = "-1";
						} else {
							// Strips non-digits, so "3 days" becomes 3. "Ever" is stored as -1,
							// the value deleteOlderThanDays treats as no limit.
							valChoice = valChoice.replaceAll("\\D",
									"");
						}
						edit.putInt(
								"notificationHistoryActivity.notificationLimit",
								Integer.valueOf(valChoice));
						edit.commit();
						dialog.dismiss();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * null means every type is shown.
	 */
	private String typeFilter = null;
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final String title = item.getTitle().toString();
		
		
		if ("Notification Limit".equals(title)) {
			showLimitDialog();
		} else if ("Refresh".equals(title)) {
			// Only asks ScheduleManager to run the task; the displayed list is not reloaded here.
			com.taldetra.mob.android.scheduler.ScheduleManager.getInstance().runTask(this, taskClass, 0L);
		} else if ("Settings".equals(title)) {

			com.taldetra.mob.android.scheduler.ScheduleManager.getInstance().openSettings(this, taskClass);
			
		} else if ("All".equals(title)) {
    		//remove all filters
    		typeFilter = null;
    		refreshList();
    	} else if ("Filter by type".equals(title)) {
    		// the submenu itself was selected, nothing to filter yet
    	} else {
    		// a notification type was selected as filter
    		typeFilter = title;
    		refreshList();
    	}
		return true;
	}

	
	
	private final BroadcastReceiver startReceiver = new StartReceiver(this);
	@Override
	protected void onStart() {
		super.onStart();
		
		// Action names embed the task class name, e.g. "taldetra.start." followed by that name.
		// onStop unregisters both receivers, keeping each registration paired with one removal.
		registerReceiver(startReceiver, new IntentFilter("taldetra.start." + taskClass.getName()));
		registerReceiver(endReceiver, new IntentFilter("taldetra.end." + taskClass.getName()));
	}

	private final BroadcastReceiver endReceiver = new EndReceiver(this);
	@Override
	protected void onStop() {

		super.onStop();
		unregisterReceiver(startReceiver);
		unregisterReceiver(endReceiver);
	}

}
