/*
 * Feeds the notification history list. setData copies only the records that pass the type filter
 * into the adapter's own list, and the count, item, id and view methods all read that copy. A row
 * view handed back by the list is reused; otherwise the activity builds a new one. Each row is
 * refilled with the title, the text, the creation date and time in the activity's formats, and the
 * record's icon.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetra.mob.android.scheduler.database.notification.NotificationRecord;

import java.util.ArrayList;
import java.util.Date;

/**
 * The history rows: the notifications whose type matches the filter, all of them when the filter
 * is null. Rows are the activity's item layouts, filled through their ids.
 */
class NotificationAdapter extends BaseAdapter {

	final Context context;
	final NotificationHistoryActivity activity;
	private ArrayList<NotificationRecord> items = new ArrayList<NotificationRecord>();

	NotificationAdapter(Context context, NotificationHistoryActivity activity,
			ArrayList<NotificationRecord> notifications, String typeFilter) {
		this.context = context;
		this.activity = activity;
		setData(notifications, typeFilter);
	}

	final void setData(ArrayList<NotificationRecord> notifications, String typeFilter) {
		// Starts from a fresh list, so records from an earlier call never remain. setData itself
		// does not call notifyDataSetChanged.
		items = new ArrayList<NotificationRecord>();
		for (NotificationRecord n : notifications) {
			if (typeFilter == null || typeFilter.equals(n.getNotificationType()))
				items.add(n);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public NotificationRecord getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the record's database row id, the same value deleteById takes.
		return items.get(position).getRowId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds views with these ids, so only their contents are set below.
		final View row = convertView != null ? convertView : activity.createItemLayout(context);
		final NotificationRecord n = items.get(position);
		// getCreated is read as epoch milliseconds, the unit Date takes.
		final Date created = new Date(n.getCreated());

		((TextView) row.findViewById(21991)).setText(n.getTitle());
		((TextView) row.findViewById(21994)).setText(n.getText());
		((TextView) row.findViewById(21995)).setText(activity.dateFormat.format(created) + " " + activity.timeFormat.format(created));

		// ScheduledService stores the icon's full resource name, e.g. "pkg:drawable/icon"; 0 clears it.
		final int icon = n.getMainIconPath() == null ? 0
				: context.getResources().getIdentifier(n.getMainIconPath(), null, null);
		((ImageView) row.findViewById(21992)).setImageResource(icon);
		((ImageView) row.findViewById(21993)).setImageResource(android.R.drawable.ic_media_play);
		return row;
	}
}
