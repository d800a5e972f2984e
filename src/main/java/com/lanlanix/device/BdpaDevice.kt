/*
 * Starts a native BDPA correction session as soon as the object is built, passing the key, secret,
 * device id and type, the app's external and internal file paths and a WGS84 flag to
 * Jni.startBDPA. Position lines passed to onLine are ignored, and the sort key is the fixed
 * sourceType.
 */
package com.lanlanix.device

import android.content.Context

class BdpaDevice(
    context: Context,
    appKey: String,
    appSecret: String,
    deviceType: String,
    deviceId: String,
    coordinateSystem: CoordinateSystem,
    station: String?,
    listener: (Any?) -> Unit
) :
    DiffTask(station, listener) {
    val sourceType = 99

    init {
        // Any coordinate system other than WGS84 makes the native flag false.
        val isWgs = coordinateSystem == CoordinateSystem.WGS84
        val internalPath = context.filesDir.path
        val externalPath = context.getExternalFilesDir("qxlog")!!.absolutePath
        Jni.startBDPA(
            appKey,
            appSecret,
            deviceId,
            deviceType,
            externalPath,
            1,
            externalPath,
            internalPath,
            isWgs
        )
    }

    /**
     * 不接受位置数据
     *
     * @param gga String
     */
    override fun onLine(gga: String) {}

    override fun getSortKey(): Int = sourceType


}
