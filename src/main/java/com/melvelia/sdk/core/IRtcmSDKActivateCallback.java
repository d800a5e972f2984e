/*
 * Given the result code of activate; RtcmSDKActivateCallback wraps it to run on the config's
 * looper.
 */
package com.melvelia.sdk.core;

/**
 * Result of activate.
 */
public interface IRtcmSDKActivateCallback {
    void onResult(int code);
}
