/*
 * Mutable holder of one int; a new Account starts at 0, the same code as a successful read.
 */
package com.melvelia.sdk.core;

/**
 * The account the SDK keeps, as the code of its read (0 read, below 0 none).
 */
public class Account {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
