/*
 * Holds HTTP and file helpers for device code. download starts an asynchronous GET and passes the
 * response to the caller's Callback. getVersionCall builds a JSON POST but does not send it.
 * createOrExistsFile makes sure a regular file exists on disk. Both patterns are compiled lazily
 * on first access and then shared.
 */
package com.lanlanix.device.util

import java.io.File
import java.io.IOException
import java.util.regex.Pattern

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object FileUtil {
    /**
     * Creates a new OkHttpClient on every call; enqueue returns at once, and OkHttp later invokes
     * responseCallback on one of its worker threads.
     */
    fun download(url:String, responseCallback: Callback){
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .build()
        client.newCall(request).enqueue(responseCallback)
    }

    /**
     * Returns true for an existing regular file or a newly created one. Returns false for null, an
     * existing directory, a path with no parent, a parent that is not or cannot become a
     * directory, or an IOException.
     */
    fun createOrExistsFile(file: File?):Boolean{
        if (file == null) return false
        if (file.exists()) return file.isFile
        val parentFile = file.parentFile
        if (parentFile != null && (if (parentFile.exists()) parentFile.isDirectory else parentFile.mkdirs())) {
            try {
                // createNewFile also returns false if the file appeared between the exists check
                // and this call.
                return file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }
    /**
     * Only prepares the request, so the caller must execute or enqueue the returned Call; the body
     * is a JSON object with keys device_sn, device_type and version_num.
     */
    fun getVersionCall(sn:String,type:String,version:String): Call{
        val client = OkHttpClient()
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        val jsonObj = JSONObject().apply {
            put("device_sn", sn)
            put("device_type", type)
            put("version_num", version)
        }
        val body = jsonObj.toString().toRequestBody(JSON)
        val request: Request = Request.Builder()
            .url("https://device-service.example/api/version/get")
            .header("lan",Config.getLanguageStr())
            .post(body)
            .build()

        return client.newCall(request)
    }

    /**
     * Accepts a value such as "LTK-042B": a prefix, a dash, three digits and a final A or B.
     */
    private fun createAttachmentPattern(): Pattern {
        // 定义正则表达式
        val pattern =
            "^BD[A-Z]-\\d{3}[AB]\$|^LTK-\\d{3}[AB]\$"
        return Pattern.compile(pattern)
    }

    /**
     * Each alternative is anchored at both ends, so the whole name must fit one form, e.g.
     * "LTKABC123456".
     */
    private fun createNamePattern(): Pattern {
        // 定义正则表达式
        val pattern =
            "^BD[PBLUM][A-Z]{3}\\d{6}$|^LTK[A-Z]{3}\\d{6}$|^LS[GKP][A-Z]{3}\\d{6}$|^ZTSZ\\d{5,6}$|^WHand\\d{5,6}$|^D30SP_[0-9A-Z]{6}$|^Woncan[0-9A-Z]{6}$|^Tv511u-[0-9A-Z]{8}$"
        return Pattern.compile(pattern)
    }
    val attachmentPattern by lazy { createAttachmentPattern() }
    val name by lazy { createNamePattern() }
}
