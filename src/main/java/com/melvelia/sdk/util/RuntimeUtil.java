/*
 * Holds one static context for the whole process; getContext returns null until setContext has
 * been called.
 */
package com.melvelia.sdk.util;

import android.content.Context;

/**
 * Keeps the context the SDK runs with.
 */
public class RuntimeUtil {
    private static Context context;

    public static void setContext(Context context) {
        RuntimeUtil.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
