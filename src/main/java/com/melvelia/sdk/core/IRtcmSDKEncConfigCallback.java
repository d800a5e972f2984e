/*
 * Passed with each sendCmd call; the code and the answer bytes arrive in one call.
 */
package com.melvelia.sdk.core;

/**
 * Result of sendCmd: the code and the service's answer.
 */
public interface IRtcmSDKEncConfigCallback {
    void onResult(int code, byte[] data);
}
