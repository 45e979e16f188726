// Stand-in for the ad library's ad request: the request it builds asks for nothing.
package com.google.android.gms.ads;

/**
 * new AdRequest.Builder().build() builds the request that AdView.loadAd takes.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
