/*
 * Builds a JSON update query from the device identity, a random number, the package name and the
 * coordinate type, and posts it asynchronously to the update server. The response is handled by a
 * callback that receives the same random number and device data.
 */
package com.lanlanix.device

import com.lanlanix.device.util.Config
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PackageUpdateRequest(
    private val deviceId: String,
    private val deviceSn: String,
    private val packageInfo: BaseDeviceController,
    private val coordinateSystem: CoordinateSystem
) {
    /**
     * 向服务器请求最新升级包
     */
    suspend fun request() {
        // 生成0到100之间的随机数
        val randomNumber = kotlin.math.floor(Math.random() * 100).toInt().toString()
        val client = OkHttpClient()

        val json = JSONObject()
        json.put("device_id", deviceId)
        json.put("device_sn", deviceSn)
        json.put("random_number", randomNumber)
        json.put("package_name", packageInfo.packageName)
        // coord_type is 1 only for CGCS2000 and 0 for every other coordinate system.
        json.put("coord_type", if (coordinateSystem== CoordinateSystem.CGCS2000) 1 else 0)

        //发送请求
        val body = json.toString().toRequestBody(
            "application/json;charset=UTF-8".toMediaTypeOrNull()
        )
        val request = Request.Builder()
            .url("https://update-server.example/api/difference/getNewPackage")
            .header("lan", Config.getLanguageStr())
            .post(body)
            .build()

        val serverResponseCallback = ServerResponseCallback(randomNumber,packageInfo, coordinateSystem,deviceSn)
        // enqueue returns at once, so request() finishes before any response arrives.
        client.newCall(request).enqueue(serverResponseCallback)
    }
}
