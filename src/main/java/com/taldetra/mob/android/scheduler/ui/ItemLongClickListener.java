/*
 * Offers to delete a history notification. A long click on a record row captures that record for a
 * Yes/No dialog. Yes deletes it by row id, reloads every record from the activity's database and
 * redraws the list.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.taldetra.mob.android.scheduler.database.notification.NotificationRecord;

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
		// Rows that are not records, such as the header, return false, so the long click is left
		// unconsumed.
		if (!(item instanceof NotificationRecord))
			return false;
		final NotificationRecord notification = (NotificationRecord) item;
		new AlertDialog.Builder(activity)
				.setTitle(notification.getTitle())
				.setMessage("Delete this notification?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						NotificationRecord.deleteById(activity.database, notification.getRowId());
						// The list is reloaded from the database rather than edited in place, so
						// it matches the table after the delete.
						activity.notifications = NotificationRecord.loadAll(activity.database);
						activity.refreshList();
					}
				})
				.setNegativeButton("No", null)
				.create().show();
		return true;
	}
}
