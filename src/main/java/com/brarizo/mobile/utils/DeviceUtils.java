package com.brarizo.mobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Facts about the device that the SDK reports.
 */
public class DeviceUtils {
    /**
     * These are read once, when the class loads.
     */
    public static String osversion = Build.VERSION.RELEASE;
    public static String model = Build.MODEL;
    /** The app's version name; filled in when the SDK is initialised. */
    public static String appVersion = "";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
