/*
 * Runs an RTK correction session through the SDK manager singleton. The constructor builds a
 * config and starts the SDK, correction bytes from the SDK go to onBytes, GGA lines from onLine go
 * back to the SDK, and cancel shuts the SDK down.
 */
package com.lanlanix.device

import com.sixents.sdk.base.SixentsSDKManagerImp
import com.sixents.sdk.conf.SdkConf
import com.sixents.sdk.types.APIType
import com.lanlanix.device.util.LogUtil

class SixentsRtkDevice(
    private val sessionType: Int,
    val coordinateSystem: CoordinateSystem,
    private val appKey: String,
    private val appSecret: String,
    private val deviceType: String,
    private val deviceId: String,
    station: String?,
    listener: (Any?) -> Unit
) :
    DiffTask(station, listener) {
    init {
        initSdk()
    }

    override fun getSortKey(): Int = sessionType

    override fun cancel() {
        super.cancel()
        try {
            // Errors from sdkFinal are printed, not thrown, so they do not escape cancel.
            SixentsSDKManagerImp.getInstance().sdkFinal()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initSdk() {
        // Uses key-type AK with key and secret, the device id and type and a fixed mount point;
        // null correction arrays are dropped and the Int argument is ignored.
        SdkConf.SdkConfBuilder().keyType(APIType.API_TYPE_AK).key(appKey).secret(appSecret)
            .devID(deviceId).devType(deviceType).mountPoint("RTCM32_GRECJ_S1").diffDataCallBack { byteArray: ByteArray?, i: Int ->
                if (byteArray != null) {
                    onBytes(byteArray)
                }
            }.statusCallBack {
                LogUtil.i("diff sixent onStatus: $it")
            }.apply {
                // CGCS2000 selects port 8003; WGS84 and any other system select 8005.
                if (coordinateSystem == CoordinateSystem.CGCS2000) {
                    serverPort(8003)
                } else{
                    serverPort(8005)
                }
            }.build().run {
                // run is inline, so this return leaves initSdk: a non-zero sdkInit result means
                // sdkStart is never called.
                if (SixentsSDKManagerImp.getInstance().sdkInit(this) != 0) {
                    return
                }
            }
        SixentsSDKManagerImp.getInstance().sdkStart()
    }

    override fun onLine(gga: String) {
        SixentsSDKManagerImp.getInstance().sdkSendGGAStr(gga)
    }
}
