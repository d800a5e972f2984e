package com.melvelia.sdk.core;

/**
 * The account the SDK keeps: key, device id and type, with the code of the read (0 read, below 0 none).
 */
public class Account {
    private int errorCode;
    private String key;
    private String deviceId;
    private String deviceType;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
