/*
 * Forwards a tap on the refresh button to the activity, which updates every listed camera's
 * motion-detector state or reports that there are none.
 */
package by.draralor.grabber.mix;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

	final CameraListActivity activity;

	RefreshClickListener(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}

	@Override
	public void onClick(View view) {
		activity.updateAllStates();
	}
}
