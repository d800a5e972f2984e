/*
 * ret starts at 0, so a caller that reads it before the worker stores a result sees 0.
 */
package com.melvelia.sdk.core;

/**
 * Monitor of one RtcmSDKManager call and the result the worker stores for its caller.
 */
public class RtcmLock {
    public final String name;
    public int ret;

    public RtcmLock(String name) {
        this.name = name;
    }
}
