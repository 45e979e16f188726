package by.draralor.grabber.mix;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.a_2;

/**
 * Set on the activity's ad view in loadAds, and only reveals that view.
 */
class CameraAdListener extends a_2 {

	final CameraListActivity activity;

	CameraAdListener(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}

    // shows the ad view once an ad has been loaded
    @Override
    public void a() {

        activity.adView.setVisibility(View.VISIBLE);

        Log.d("CameraListActivity", "Ads loaded");
    }
}
