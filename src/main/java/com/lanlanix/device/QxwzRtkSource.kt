/*
 * Sets up the RTCM SDK with access-key credentials and asks it to authenticate, routing its
 * callbacks through RtcmSdkCallback. The stream itself starts in that callback once authentication
 * succeeds. Position lines from the base task are forwarded to the SDK. On cancel the SDK is
 * stopped and cleaned up.
 */
package com.lanlanix.device

import android.content.Context
import android.os.Looper

import com.melvelia.sdk.configs.AccountInfo
import com.melvelia.sdk.configs.SDKConfig
import com.melvelia.sdk.core.RtcmSDKManager
import com.melvelia.sdk.types.KeyType

internal class QxwzRtkSource(
    val context: Context,
    appKey: String,
    appSecret: String,
    deviceType: String,
    deviceId: String,
    val coordinateSystem: CoordinateSystem,
    deviceSn: String?,
    private val sortKey: Int,
    listener: ((Int) -> Unit)
) : DiffTask(deviceSn, listener) {
    init {
        // The credentials are used only to build the SDK config. The class keeps no copy of them.
        val accountInfo =
            AccountInfo
                .builder()
                .setKeyType(KeyType.QXWZ_SDK_KEY_TYPE_AK)
                .setKey(appKey)
                .setSecret(appSecret)
                .setDeviceId(deviceId)
                .setDeviceType(deviceType)
                .build()
        val config =
            SDKConfig
                .builder()
                .setAccountInfo(accountInfo)
                .setRtcmSDKCallback(RtcmSdkCallback(this))
                .setLooper(Looper.getMainLooper())
                .build()
        RtcmSDKManager.getInstance(context).init(config)
        // auth runs after init, and its outcome arrives in RtcmSdkCallback.onAuth.
        RtcmSDKManager.getInstance(context).auth()
    }

    override fun onLine(gga: String) {
        // Each GGA sentence goes unchanged to the SDK.
        RtcmSDKManager.getInstance(context).sendGga(gga)
    }

    override fun getSortKey(): Int = sortKey

    override fun cancel() {
        // The base cancel runs first. Failures from the SDK stop and cleanup are printed and
        // swallowed, so cancel does not throw them.
        super.cancel()
        try {
            // Stream 1 matches the start(1) call in RtcmSdkCallback.onAuth.
            RtcmSDKManager.getInstance(context).stop(1)
            RtcmSDKManager.getInstance(context).cleanup()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
