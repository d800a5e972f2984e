/*
 * Moves the activate result onto the handler's thread. onResult can be called from any thread and
 * only posts, so the wrapped callback runs later on the handler's looper, never inside the
 * caller's stack. The code is captured by value for the posted call.
 */
package com.melvelia.sdk.core.wrapper;

import android.os.Handler;

import com.melvelia.sdk.core.IRtcmSDKActivateCallback;

/**
 * Posts the Activate result to the handler, so the callback runs on the config's looper.
 */
public class RtcmSDKActivateCallback implements IRtcmSDKActivateCallback {
    private final Handler handler;
    private final IRtcmSDKActivateCallback callback;

    public RtcmSDKActivateCallback(Handler handler, IRtcmSDKActivateCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onResult(int code) {
        handler.post(() -> callback.onResult(code));
    }
}
