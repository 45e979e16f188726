package com.taldetra.mob.android.scheduler.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.taldetra.mob.android.scheduler.database.notification.NotificationRecord;

/**
 * A row opens its notification's stored intent; the empty-list header reloads the list.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

	final NotificationHistoryActivity activity;

	ItemClickListener(NotificationHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Object item = parent.getItemAtPosition(position);
		if (!(item instanceof NotificationRecord)) {
			// the header "click to refresh"
			activity.notifications = NotificationRecord.loadAll(activity.database);
			activity.refreshList();
			return;
		}
		final Intent intent = NotificationRecord.bytesToIntent(((NotificationRecord) item).getIntent());
		// Tasks without an activity store this placeholder action.
		if (!"taldetra-scheduler.nothing".equals(intent.getAction()))
			activity.startActivity(intent);
	}
}
