// Stand-in for the ad library's ad request builder: the request it builds asks for nothing.
package com.google.android.gms.ads;

/**
 * new f_2().a() builds the request that AdView.a takes.
 */
public class f_2 {

    public f_2 a() {
        return this;
    }
}
