// Stand-in for the ad library's ad listener: no ad service is reached.
package com.google.android.gms.ads;

/**
 * Listener of an AdView. onAdLoaded() is called when an ad has loaded.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
