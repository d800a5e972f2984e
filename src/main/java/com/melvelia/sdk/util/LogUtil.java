/*
 * Logs under one fixed tag behind a static switch that starts off, so nothing is written until
 * setDebugable(true) is called; the switch is shared process-wide.
 */
package com.melvelia.sdk.util;

import android.util.Log;

/**
 * The SDK's log, written only while debugging is on.
 */
public class LogUtil {
    private static final String TAG = "RtcmSDK";
    private static boolean debugable;

    public static void setDebugable(boolean debugable) {
        LogUtil.debugable = debugable;
    }

    public static void i(String msg) {
        if (debugable) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (debugable) {
            Log.e(TAG, msg);
        }
    }
}
