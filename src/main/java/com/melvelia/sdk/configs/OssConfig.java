/*
 * Immutable pair of OSS link intervals, fixed at construction and read through the two getters.
 */
package com.melvelia.sdk.configs;

/**
 * Heartbeat and retry intervals of the OSS link.
 */
public class OssConfig {
    private final int heartbeatInterval;
    private final int retryInterval;

    public OssConfig(int heartbeatInterval, int retryInterval) {
        this.heartbeatInterval = heartbeatInterval;
        this.retryInterval = retryInterval;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public int getRetryInterval() {
        return retryInterval;
    }
}
