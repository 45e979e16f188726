/*
 * Forwards a tap on the enable button to the activity, which switches on motion detection for
 * every listed camera.
 */
package by.draralor.grabber.mix;

import android.view.View;

class EnableClickListener implements View.OnClickListener {

	final CameraListActivity activity;

	EnableClickListener(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}

	@Override
	public void onClick(View view) {
		activity.setAllEnabled(true);
	}
}
