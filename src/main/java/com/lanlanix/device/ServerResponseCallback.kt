package com.lanlanix.device

import com.lanlanix.device.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Answer of the package server to PackageUpdateRequest: names the correction source for the device.
 * Choosing and starting that source is the corrections work still to come; for now the answer is
 * only logged.
 */
class ServerResponseCallback(
    private val randomNumber: String,
    private val device: BaseDeviceController,
    private val coordinateSystem: CoordinateSystem,
    private val deviceSn: String,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.e("package request failed ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { LogUtil.i("package $deviceSn $randomNumber $coordinateSystem ${response.code} ${device.name}") }
    }
}
