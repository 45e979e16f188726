/*
 * Forwards a tap on the disable button to the activity, which switches off motion detection for
 * every listed camera.
 */
package by.draralor.grabber.mix;

import android.view.View;

class DisableClickListener implements View.OnClickListener {

	final CameraListActivity activity;

	DisableClickListener(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}
	
	@Override
	public void onClick(View view) {
		activity.setAllEnabled(false);
	}
}
