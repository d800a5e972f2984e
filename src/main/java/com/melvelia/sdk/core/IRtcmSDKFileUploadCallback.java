/*
 * uploadFile's listener, taking progress updates and the final result code in separate calls.
 */
package com.melvelia.sdk.core;

/**
 * Progress (percent) and result of uploadFile.
 */
public interface IRtcmSDKFileUploadCallback {
    void onProgress(int progress);

    void onResult(int code);
}
