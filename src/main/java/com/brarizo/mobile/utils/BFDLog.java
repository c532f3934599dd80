package com.brarizo.mobile.utils;

import android.util.Log;

/**
 * The SDK's log: debug lines only in debug mode, errors always.
 */
public class BFDLog {
    /**
     * While DEBUG is false, d() logs nothing; e() logs regardless.
     */
    public static boolean DEBUG = false;

    private static final String TAG = "BfdAgent";

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String format, Object... args) {
        // A call with only a message picks e(String), so a message containing % is logged as is.
        Log.e(TAG, String.format(format, args));
    }
}
