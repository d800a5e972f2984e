/*
 * Lists the account key kinds with the int code getValue returns; the single kind listed has code
 * 0.
 */
package com.melvelia.sdk.types;

/**
 * Kind of account key handed to the SDK.
 */
public enum KeyType {
    QXWZ_SDK_KEY_TYPE_AK(0);

    private final int value;

    KeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
