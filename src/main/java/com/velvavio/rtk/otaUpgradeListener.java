/*
 * Two-method listener: a running percentage, then a final pass or fail result.
 */
package com.velvavio.rtk;

/**
 * Hears a firmware upgrade's progress (percent sent) and its end (1 done, 0 failed).
 */
public interface otaUpgradeListener {
    void onProgress(int progress);

    void onResult(int result);
}
