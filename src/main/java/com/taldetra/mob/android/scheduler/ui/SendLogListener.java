/*
 * On click, sends the log builder's current text as plain text, with the activity title as
 * subject, through a chooser of apps.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.content.Intent;
import android.view.View;

/**
 * Shares the log's text through the chooser of sending apps.
 */
class SendLogListener implements View.OnClickListener {

	final SchedulerLogActivity activity;
	final StringBuilder log;

	SendLogListener(SchedulerLogActivity activity, StringBuilder log) {
		this.activity = activity;
		this.log = log;
	}

	@Override
	public void onClick(View v) {
		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, activity.getTitle());
		// Read at click time, so text appended after construction is included.
		send.putExtra(Intent.EXTRA_TEXT, log.toString());
		activity.startActivity(Intent.createChooser(send, "Send log"));
	}
}
