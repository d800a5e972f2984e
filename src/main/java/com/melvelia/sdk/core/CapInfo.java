/*
 * Immutable pair made once; getCapsInfo and onAuth deliver lists of these.
 */
package com.melvelia.sdk.core;

/**
 * One capability of the account (a correction service level) and its state.
 */
public class CapInfo {
    private final int capId;
    private final int state;

    public CapInfo(int capId, int state) {
        this.capId = capId;
        this.state = state;
    }

    public int getCapId() {
        return capId;
    }

    @Override
    public String toString() {
        return "CapInfo{capId=" + capId + ", state=" + state + "}";
    }
}
