/*
 * Closes the add-camera dialog by cancelling it when its negative button is pressed, so nothing is
 * saved.
 */
package by.draralor.grabber.mix;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final CameraListActivity activity;

	CancelDialogListener(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
