/*
 * Passes straight through to android.util.Log with the caller's tag. Unlike LogUtil it has no
 * switch.
 */
package com.velvavio.rtk;

import android.util.Log;

/**
 * The SDK's log.
 */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
