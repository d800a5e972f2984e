/*
 * Moves every session event onto the handler's thread. Each method only posts and returns at once.
 * Events reported from one thread are queued on the one Handler, so the wrapped callback receives
 * them in the order they were reported, later and on the handler's looper.
 */
package com.melvelia.sdk.core.wrapper;

import android.os.Handler;

import com.melvelia.sdk.core.CapInfo;
import com.melvelia.sdk.core.IRtcmSDKCallback;

import java.util.List;

/**
 * Posts each session event to the handler, so the caller's callback runs on the config's looper.
 */
public class RtcmSDKCallback implements IRtcmSDKCallback {
    private final Handler handler;
    private final IRtcmSDKCallback callback;

    public RtcmSDKCallback(Handler handler, IRtcmSDKCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onData(int dataId, byte[] data) {
        // The same array is posted, not a copy, so the callback sees any change made to it before
        // the post runs.
        handler.post(() -> callback.onData(dataId, data));
    }

    @Override
    public void onStatus(int status) {
        handler.post(() -> callback.onStatus(status));
    }

    @Override
    public void onAuth(int code, List<CapInfo> capInfos) {
        // The list is posted as the same object, not a copy.
        handler.post(() -> callback.onAuth(code, capInfos));
    }

    @Override
    public void onStart(int code, int capId) {
        handler.post(() -> callback.onStart(code, capId));
    }
}
