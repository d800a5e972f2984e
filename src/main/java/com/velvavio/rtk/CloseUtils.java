/*
 * Closes each given resource in turn, skipping nulls and logging any exception, so one failing
 * close never stops the rest.
 */
package com.velvavio.rtk;

import java.io.Closeable;

/**
 * Closes without throwing.
 */
public class CloseUtils {
    public static void close(Closeable... closeables) {
        for (Closeable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                Logger.e("CloseUtils", "close error: " + e.getMessage());
            }
        }
    }
}
