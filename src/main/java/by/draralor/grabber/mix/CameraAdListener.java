package by.draralor.grabber.mix;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Set on the activity's ad view in loadAds, and only reveals that view.
 */
class CameraAdListener extends AdListener {

	final CameraListActivity activity;

	CameraAdListener(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}

    // shows the ad view once an ad has been loaded
    @Override
    public void onAdLoaded() {

        activity.adView.setVisibility(View.VISIBLE);

        Log.d("CameraListActivity", "Ads loaded");
    }
}
