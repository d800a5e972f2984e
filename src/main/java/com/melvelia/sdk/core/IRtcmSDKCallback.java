/*
 * Long-lived session listener set through SDKConfig; RtcmSDKCallback wraps it so every event
 * arrives on the config's looper.
 */
package com.melvelia.sdk.core;

import java.util.List;

/**
 * Session events: corrections, status changes, the auth result with the capabilities, the start result.
 */
public interface IRtcmSDKCallback {
    void onData(int dataId, byte[] data);

    void onStatus(int status);

    void onAuth(int code, List<CapInfo> capInfos);

    void onStart(int code, int capId);
}
