package com.taldetra.mob.android.scheduler.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The task has started: the window shows its indeterminate progress.
 */
class StartReceiver extends BroadcastReceiver {

	final NotificationHistoryActivity activity;

	StartReceiver(NotificationHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.setProgressBarIndeterminateVisibility(true);
	}
}
