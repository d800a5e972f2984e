/*
 * getCoordSys's listener; the system arrives as an int code, not as a CoordinateSystem.
 */
package com.melvelia.sdk.core;

/**
 * Result of getCoordSys: the code and the coordinate system in use.
 */
public interface IRtcmSDKGetCoordSysCallback {
    void onResult(int code, int coordSys);
}
