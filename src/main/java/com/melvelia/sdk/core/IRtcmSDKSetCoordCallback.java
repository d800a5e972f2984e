/*
 * setCoordSys's listener, given only a result code.
 */
package com.melvelia.sdk.core;

/**
 * Result of setCoordSys.
 */
public interface IRtcmSDKSetCoordCallback {
    void onResult(int code);
}
