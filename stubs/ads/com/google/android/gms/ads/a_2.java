// Stand-in for the ad library's ad listener: no ad service is reached.
package com.google.android.gms.ads;

/**
 * Listener of an AdView. a() is called when an ad has loaded.
 */
public abstract class a_2 {

    public void a() {
    }
}
