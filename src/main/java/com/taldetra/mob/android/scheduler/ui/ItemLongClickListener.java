package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.taldetra.mob.android.scheduler.database.notification.Notification2;

/**
 * A long click on a row asks whether to delete its notification.
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

	final NotificationHistoryActivity activity;

	ItemLongClickListener(NotificationHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Object item = parent.getItemAtPosition(position);
		if (!(item instanceof Notification2))
			return false;
		final Notification2 notification = (Notification2) item;
		new AlertDialog.Builder(activity)
				.setTitle(notification.getTitle())
				.setMessage("Delete this notification?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						Notification2.deleteById(activity.database, notification.getRowId());
						activity.notifications = Notification2.loadAll(activity.database);
						activity.refreshList();
					}
				})
				.setNegativeButton("No", null)
				.create().show();
		return true;
	}
}
