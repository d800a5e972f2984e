/*
 * Lists the BDS correction formats with the int code getValue returns; the single format listed
 * has code 0.
 */
package com.melvelia.sdk.types;

/**
 * Format of the BDS corrections the service sends.
 */
public enum BdsFormat {
    BDS_RTCM_STANDARD(0);

    private final int value;

    BdsFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
