/*
 * Forwards the SetCoord status code to the wrapped callback as a queued handler task, so onResult
 * never runs callback code on the reporting thread.
 */
package com.melvelia.sdk.core.wrapper;

import android.os.Handler;

import com.melvelia.sdk.core.IRtcmSDKSetCoordCallback;

/**
 * Posts the SetCoord result to the handler, so the callback runs on the config's looper.
 */
public class RtcmSDKSetCoordCallback implements IRtcmSDKSetCoordCallback {
    private final Handler handler;
    private final IRtcmSDKSetCoordCallback callback;

    public RtcmSDKSetCoordCallback(Handler handler, IRtcmSDKSetCoordCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onResult(int code) {
        handler.post(() -> callback.onResult(code));
    }
}
