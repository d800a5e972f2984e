/*
 * Given the result code of auditDSK; RtcmSDKAuditDSKCallback moves the call onto the config's
 * looper.
 */
package com.melvelia.sdk.core;

/**
 * Result of auditDSK.
 */
public interface IRtcmSDKAuditDSKCallback {
    void onResult(int code);
}
