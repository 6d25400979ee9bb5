package com.dorbeno.util;

import android.os.Build;

/**
 * Description of the device the checks run on, taken from Build at each refresh.
 */
public final class DeviceInfo {

    private static String description;

    public static void refresh() {
        description = "manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL + " cpu=" + Build.CPU_ABI
                + " sdk=" + Build.VERSION.SDK_INT + " release=" + Build.VERSION.RELEASE;
    }

    public static void logDeviceInfo() {
        refresh();
        CsLogger.logDebug("deviceinfo", description);
    }
}
