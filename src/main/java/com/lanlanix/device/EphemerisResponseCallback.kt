/*
 * OkHttp callback for an ephemeris download; the listener only ever gets the non-empty body of a
 * successful response, and a failed call is only logged.
 */
package com.lanlanix.device

import com.lanlanix.device.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Hands the ephemeris the server answers with to the listener, which writes it into the device.
 */
class EphemerisResponseCallback(private val listener: (ByteArray) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.e("ephemeris failed ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response even if reading the body or the listener throws.
        response.use {
            val bytes = it.body?.bytes()
            if (it.isSuccessful && bytes != null && bytes.isNotEmpty()) listener(bytes)
        }
    }
}
