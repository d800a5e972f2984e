/*
 * Contract of the correction SDK session. init takes an SDKConfig, which also names the looper the
 * callbacks run on. auth, activate, start and stop work with capability ids such as those from
 * getCapsInfo or onAuth, and sendGga passes position sentences in. Every call returns an int code
 * at once, while later results come through the per-call callbacks or the session callback.
 */
package com.melvelia.sdk.core;

import com.melvelia.sdk.configs.SDKConfig;

import java.util.List;

/**
 * The correction SDK's calls; results come back as return codes and through the callbacks.
 */
public interface IRtcmSDKManager {
    String getSDKVersion();

    int init(SDKConfig config);

    int auth();

    int activate(int[] caps, IRtcmSDKActivateCallback callback);

    int setCoordSys(int coordSys, IRtcmSDKSetCoordCallback callback);

    int getCoordSys(IRtcmSDKGetCoordSysCallback callback);

    int start(int capId);

    int stop(int capId);

    int sendGga(String gga);

    int cleanup();

    int auditDSK(String dskName, String fsn, IRtcmSDKAuditDSKCallback callback);

    List<CapInfo> getCapsInfo();

    int sendCmd(int type, byte[] data, IRtcmSDKEncConfigCallback callback);

    int uploadFile(FileConfig config, IRtcmSDKFileUploadCallback callback);

    Account getAccount();
}
