/*
 * Builds the device description that DeviceInfo.getInstance picks at SDK level 8 and above, with
 * the same six pipe-joined fields as ManufacturerDeviceInfo.
 */
package com.taldetra.mob.android.scheduler;

import android.os.Build;

public class ModernDeviceInfo extends ManufacturerDeviceInfo {

    @Override
    public String getDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append(Build.MANUFACTURER);
        sb.append("|");
        sb.append(Build.MODEL);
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
