/*
 * Holds the device's correction-service account, filled through Builder. Builder writes straight
 * into one AccountInfo, and build returns that same object without copying or checking. So a
 * setter called after build still changes the built account, and a second build returns the same
 * instance. Fields left unset stay null.
 */
package com.melvelia.sdk.configs;

import com.melvelia.sdk.types.KeyType;

/**
 * The device's account on the correction service: key type, key and secret, device id and type.
 */
public class AccountInfo {
    private KeyType keyType;
    private String key;
    private String secret;
    private String deviceId;
    private String deviceType;

    public static Builder builder() {
        return new Builder();
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public static class Builder {
        /**
         * The one instance every setter writes into and build returns.
         */
        private final AccountInfo info = new AccountInfo();

        public Builder setKeyType(KeyType keyType) {
            info.keyType = keyType;
            return this;
        }

        public Builder setKey(String key) {
            info.key = key;
            return this;
        }

        public Builder setSecret(String secret) {
            info.secret = secret;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            info.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceType(String deviceType) {
            info.deviceType = deviceType;
            return this;
        }

        /**
         * No fields are required; unset ones stay null.
         */
        public AccountInfo build() {
            return info;
        }
    }
}
