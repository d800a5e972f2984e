/*
 * Forwards upload progress and the final result to the wrapped callback as tasks on one handler.
 * Posts to the same handler run in the order they were made, so every progress posted before
 * onResult is delivered before the result.
 */
package com.melvelia.sdk.core.wrapper;

import android.os.Handler;

import com.melvelia.sdk.core.IRtcmSDKFileUploadCallback;

/**
 * Posts the FileUpload result to the handler, so the callback runs on the config's looper.
 */
public class RtcmSDKFileUploadCallback implements IRtcmSDKFileUploadCallback {
    private final Handler handler;
    private final IRtcmSDKFileUploadCallback callback;

    public RtcmSDKFileUploadCallback(Handler handler, IRtcmSDKFileUploadCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onProgress(int progress) {
        handler.post(() -> callback.onProgress(progress));
    }

    @Override
    public void onResult(int code) {
        handler.post(() -> callback.onResult(code));
    }
}
