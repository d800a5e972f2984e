/*
 * Forwards a GetCoordSys reply, a status code and the coordinate system as an int, to the wrapped
 * callback as a queued handler task. Both values are captured when onResult is called.
 */
package com.melvelia.sdk.core.wrapper;

import android.os.Handler;

import com.melvelia.sdk.core.IRtcmSDKGetCoordSysCallback;

/**
 * Posts the GetCoordSys result to the handler, so the callback runs on the config's looper.
 */
public class RtcmSDKGetCoordSysCallback implements IRtcmSDKGetCoordSysCallback {
    private final Handler handler;
    private final IRtcmSDKGetCoordSysCallback callback;

    public RtcmSDKGetCoordSysCallback(Handler handler, IRtcmSDKGetCoordSysCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onResult(int code, int coordSys) {
        handler.post(() -> callback.onResult(code, coordSys));
    }
}
