package com.taldetra.mob.android.scheduler.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldetra.mob.android.scheduler.database.notification.NotificationRecord;

/**
 * The task has ended: the progress goes and the list is loaded again, with what the run stored.
 */
class EndReceiver extends BroadcastReceiver {

	final NotificationHistoryActivity activity;

	EndReceiver(NotificationHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.setProgressBarIndeterminateVisibility(false);
		activity.notifications = NotificationRecord.loadAll(activity.database);
		activity.refreshList();
	}
}
