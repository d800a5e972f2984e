/*
 * Provides file and network helpers. One makes sure a regular file exists on disk. The others
 * build OkHttp calls: a plain GET that is queued at once for a download, or a POST asking for the
 * latest version that is returned without running. Each network helper creates its own
 * OkHttpClient.
 */
package com.lanlanix.device.uitl

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

object FileUtil {

    //判断文件是否存在，不存在则创建
    fun createOrExistsFile(file: File?): Boolean {
        return when {
            file == null -> false
            // An existing path counts as success only when it is a regular file.
            file.exists() -> file.isFile
            // A missing parent directory is created first. If the parent exists but is not a
            // directory, or mkdirs fails, the result is false.
            file.parentFile != null && (if (file.parentFile?.exists() == true) file.parentFile?.isDirectory
                ?: false else file.parentFile?.mkdirs() ?: false) -> try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
            else -> false
        }
    }

    fun download(url: String, responseCallback: Callback) {
        val request = Request.Builder()
            .url(url)
            .build()
        OkHttpClient().newCall(request).enqueue(responseCallback)
    }

    /**
     * 构建查询最新版本的请求
     */
    @Throws(JSONException::class)
    fun getVersionCall(sn: String, type: String, version: String): Call {
        val client = OkHttpClient()
        val json = JSONObject()
        json.put("device_sn", sn)
        json.put("device_type", type)
        json.put("version_num", version)
        val requestBody = json.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        // The call is returned without running, so the caller decides whether to execute or
        // enqueue it.
        return client.newCall(
            Request.Builder()
                .url("https://update.example/api/version/get")
                .post(requestBody)
                .build()
        )
    }

}
