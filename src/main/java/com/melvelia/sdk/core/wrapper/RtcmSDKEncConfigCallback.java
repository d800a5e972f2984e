/*
 * Hands an EncConfig result from the reporting thread to the wrapped callback. onResult returns at
 * once, and the delegate runs later as a queued handler task.
 */
package com.melvelia.sdk.core.wrapper;

import android.os.Handler;

import com.melvelia.sdk.core.IRtcmSDKEncConfigCallback;

/**
 * Posts the EncConfig result to the handler, so the callback runs on the config's looper.
 */
public class RtcmSDKEncConfigCallback implements IRtcmSDKEncConfigCallback {
    private final Handler handler;
    private final IRtcmSDKEncConfigCallback callback;

    public RtcmSDKEncConfigCallback(Handler handler, IRtcmSDKEncConfigCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onResult(int code, byte[] data) {
        // The lambda captures the array reference, so the delegate sees the array's contents as
        // they are when the task runs, not when onResult was called.
        handler.post(() -> callback.onResult(code, data));
    }
}
