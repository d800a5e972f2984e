/*
 * Turns the package server's answer into a correction task and attaches it to the device. The
 * answer's data is decrypted with the random number this request sent and parsed as JSON. Its type
 * picks which of NtripClient, QxwzRtkSource or BdpaDevice is built. Each task gets a reporter that
 * passes its error codes on to the device.
 */
package com.lanlanix.device

import com.lanlanix.device.util.AESUtil
import com.lanlanix.device.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Answer of the package server to PackageUpdateRequest: {"code", "msg", "data"}. data is the device's
 * correction source, AES-encrypted (Base64) with the random number sent; its "type" names it: 1 an NTRIP
 * account, 2 a correction-service key, 3 a BDPA key; "sort" ranks it for attachDiff and "busy" keeps the
 * device on it. A code other than 200 is reported as a device error, an unreadable answer as 2001 and
 * no answer as 1201.
 */
class ServerResponseCallback(
    private val randomNumber: String,
    private val device: BaseDeviceController,
    private val coordinateSystem: CoordinateSystem,
    private val deviceSn: String,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.e("package request failed ${e.message}")
        device.reportError(1201)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // An empty body parses from "", which throws and ends in the 2001 report.
            val answer = JSONObject(response.use { it.body?.string() ?: "" })
            val code = answer.optInt("code")
            if (code != 200) {
                device.reportError(code)
                return
            }
            val data = answer.optString("data")
            // A 200 answer without data ends here without a task or an error.
            if (data.isEmpty()) return
            // A null decrypt result becomes "", which also throws and gives 2001.
            val source = JSONObject(AESUtil.decrypt(data, randomNumber) ?: "")
            // Without a context the answer is dropped without any report.
            val context = device.context ?: return
            // An unknown device id is passed on as an empty string.
            val deviceId = device.deviceInfo?.deviceID ?: ""
            val report: (Int) -> Unit = { device.reportError(it) }
            // A missing key makes getInt or getString throw, giving 2001; an unknown type returns
            // without attaching anything.
            val task = when (source.getInt("type")) {
                1 -> NtripClient(source.getString("ip"), source.getInt("port"), source.getString("account"), source.getString("password"),
                    source.getString("mount_point"), source.getInt("sort"), deviceSn, report)
                2 -> QxwzRtkSource(context, source.getString("app_key"), source.getString("app_secret"), source.getString("device_type"),
                    deviceId, coordinateSystem, deviceSn, source.getInt("sort"), report)
                3 -> BdpaDevice(context, source.getString("app_key"), source.getString("app_secret"), source.getString("device_type"),
                    deviceId, coordinateSystem, deviceSn) { report(it as Int) }
                else -> return
            }
            // Set before attachDiff so that call already sees it; a missing "busy" gives false.
            device.accountBusy = source.optBoolean("busy")
            device.attachDiff(task)
        } catch (e: Exception) {
            e.printStackTrace()
            device.reportError(2001)
        }
    }
}
