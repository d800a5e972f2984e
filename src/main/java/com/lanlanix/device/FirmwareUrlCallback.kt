/*
 * Reads the firmware lookup reply and, when code is 10000, starts downloading data.url with a
 * FileDownloadCallback that carries ext_code. Otherwise the reply's message goes to onError, and a
 * failed request or unparsable reply reports Config error string 3.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.util.Config
import com.lanlanix.device.util.FileUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

class FirmwareUrlCallback(val listener: ProgressListener,val file: File, val device: BaseDeviceController) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener.onError(Config.getProgressErrorStr(3))
    }

    override fun onResponse(call: Call, response: Response) {
        response.body?.let { body ->
            val data = body.string()
            try {
                val json = JSONObject(data)
                val code = json.optInt("code")
                if (code == 10000) {
                    val jData = json.optJSONObject("data")
                    val url = jData.optString("url")
                    val extCode = jData.optString("ext_code")
                    FileUtil.download(url, FileDownloadCallback(listener,file,extCode, device))
                } else {
                    val jErrorMessage = json.optString("message")
                    listener.onError(jErrorMessage)
                }
            }catch (e:Exception){
                e.printStackTrace()
                listener.onError(Config.getProgressErrorStr(3))
            }
        }
    }
}
