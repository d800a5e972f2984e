/*
 * Moves the auditDSK result onto the handler's thread. onResult only posts and returns at once, so
 * the wrapped callback runs later, on the looper the handler was built with, whatever thread
 * reported the result.
 */
package com.melvelia.sdk.core.wrapper;

import android.os.Handler;

import com.melvelia.sdk.core.IRtcmSDKAuditDSKCallback;

/**
 * Posts the AuditDSK result to the handler, so the callback runs on the config's looper.
 */
public class RtcmSDKAuditDSKCallback implements IRtcmSDKAuditDSKCallback {
    private final Handler handler;
    private final IRtcmSDKAuditDSKCallback callback;

    public RtcmSDKAuditDSKCallback(Handler handler, IRtcmSDKAuditDSKCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onResult(int code) {
        handler.post(() -> callback.onResult(code));
    }
}
