/*
 * Builds a pipe-separated device description for SDK levels below 7, filling the first two of its
 * six fields with "unknown" so the layout matches the other variants.
 */
package com.taldetra.mob.android.scheduler;

import android.os.Build;

public class LegacyDeviceInfo extends DeviceInfo {

    @Override
    public String getDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append("unknown");
        sb.append("|");
        sb.append("unknown");
        sb.append("|");
        sb.append(Build.DEVICE);
        sb.append("|");
        sb.append(Build.PRODUCT);
        sb.append("|");
        sb.append(Build.BRAND);
        sb.append("|");
        sb.append(Build.VERSION.SDK);
        return sb.toString();
    }

}
