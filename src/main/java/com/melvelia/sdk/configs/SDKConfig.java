/*
 * Settings object filled through Builder. Builder writes into one shared SDKConfig and build
 * returns that same instance, so a setter called after build changes the built config too. The
 * getters return whatever is stored, including null for anything never set.
 */
package com.melvelia.sdk.configs;

import android.os.Looper;

import com.melvelia.sdk.core.IRtcmSDKCallback;
import com.melvelia.sdk.types.BdsFormat;

/**
 * What RtcmSDKManager.init reads: the account, the callback and the looper it is answered on
 * (the main looper unless another is set), and the optional server, OSS and BDS settings.
 */
public class SDKConfig {
    private AccountInfo accountInfo;
    private IRtcmSDKCallback rtcmSDKCallback;
    /**
     * Defaults to the main looper, so callbacks posted to a Handler on it run on the UI thread
     * unless another looper is set.
     */
    private Looper looper = Looper.getMainLooper();
    private ServerInfo serverInfo;
    private OssConfig ossConfig;
    private BdsFormat bdsFormat;

    public static Builder builder() {
        return new Builder();
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public IRtcmSDKCallback getRtcmSDKCallback() {
        return rtcmSDKCallback;
    }

    public Looper getLooper() {
        return looper;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public OssConfig getOssConfig() {
        return ossConfig;
    }

    public BdsFormat getBdsFormat() {
        return bdsFormat;
    }

    public static class Builder {
        /**
         * The one instance every setter writes into and build returns.
         */
        private final SDKConfig config = new SDKConfig();

        public Builder setAccountInfo(AccountInfo accountInfo) {
            config.accountInfo = accountInfo;
            return this;
        }

        public Builder setRtcmSDKCallback(IRtcmSDKCallback callback) {
            config.rtcmSDKCallback = callback;
            return this;
        }

        public Builder setLooper(Looper looper) {
            config.looper = looper;
            return this;
        }

        public SDKConfig build() {
            return config;
        }
    }
}
