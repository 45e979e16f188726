package com.taldetra.mob.android.scheduler;

import java.lang.reflect.Field;

/**
 * Util for reading device information in newer apis (1.5 onwards)
 */
public abstract class DeviceInfo {

    private static int sdkLevel;

    public static int detectSdkLevel() {
        int result;
        try {
            Class version = Class.forName("android.os.Build$VERSION");
            Field sdkInt = version.getField("SDK_INT");

            result = sdkInt.getInt(sdkInt);

        }
        catch (Exception e) {
            // the recommended SDK_INT is available only from 1.6 (level 4).
            // below 1.6 we can try to get the SDK level as string, but it might
            // be not precise
            try {

                Class version = Class.forName("android.os.Build$VERSION");
                Field sdk = version.getField("SDK");

                String sdkString = (String) sdk.get(sdk);
                result = Integer.parseInt(sdkString);
            }
            catch (Exception ie) {
                // at this point something went terribly wrong. Considering 3 (minimum) as fallback
                result = 3;
            }
        }

        return result;
    }

    public abstract String getDescription();

    private static DeviceInfo instance;

    public static DeviceInfo getInstance() {
        if (instance != null) {
            return instance;
        }

        sdkLevel = detectSdkLevel();

        if( sdkLevel < 7 ) {
            instance = new LegacyDeviceInfo();
        }
        else if( sdkLevel < 8 ) {
            // 2.1
            instance = new ManufacturerDeviceInfo();
        }
        else {
            // 2.2 and newer
            instance = new ModernDeviceInfo();
        }

        return instance;
    }

    public int getSdkLevel() {
        return sdkLevel;
    }
}
