/*
 * Forwards a tap on the add-camera button to the activity, which opens the dialog for naming a new
 * camera.
 */
package by.draralor.grabber.mix;

import android.view.View;

class AddCameraClickListener implements View.OnClickListener {

	final CameraListActivity activity;

	AddCameraClickListener(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}

	@Override
	public void onClick(View view) {
		activity.showAddCameraDialog();
	}
}
