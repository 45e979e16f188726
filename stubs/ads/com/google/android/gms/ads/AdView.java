// Stand-in for the ad library's ad view: it shows no ad. An ad service is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty layout (it wraps to nothing) that keeps its listener and, asked to load, tells that
 * listener an (empty) ad has loaded.
 */
public class AdView extends FrameLayout {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the ad of the request: nothing is fetched, the listener hears at once that it loaded.
     */
    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdLoaded();
    }
}
