/*
 * Downloads ephemeris data and passes it to native code through Jni.injectEphemeris, together with
 * the current time and a known position. getMyLocation supplies the last known fix from GPS or the
 * network provider. getEphemeris then uses that fix only for "BDP" devices whose model digit
 * passes the check. The request runs asynchronously, and the listener only ever receives failures,
 * never a success.
 */
package com.lanlanix.device.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.text.TextUtils

import androidx.core.app.ActivityCompat

import com.lanlanix.device.Jni
import com.lanlanix.device.bean.DeviceInfo

import java.io.IOException
import java.nio.charset.StandardCharsets

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object EphemerisUtil {

    /**
     * 注入星历
     */
    fun getEphemeris(deviceInfo: DeviceInfo, location: Location?, listener: ((code: Int, msg: String) -> Unit)?) {
        // With a null location nothing is requested and the listener is never called.
        location?.let { location ->
            if (deviceInfo.deviceID.startsWith("BDP")) {
                val modelDigit = try {
                    // The seventh character of model must be a digit. If model is too short or
                    // that character is not a digit, this throws and the method returns silently.
                    deviceInfo.model[6].toString().toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
                if (modelDigit <= 6) {
                    //去请求星历
                    OkHttpClient().newCall(
                        Request.Builder()
                            .url("https://ephemeris.example/api/index/getEphemeris")
                            .post(FormBody.Builder().build())
                            .build()
                    ).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            listener?.invoke(
                                2002,
                                "网络异常"
                            )
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // A response with no body is ignored entirely, even when its status is
                            // an error.
                            response.body?.let { body ->
                                val ephemeris = body.string()
                                if (!response.isSuccessful) {
                                    // A non-2xx status is routed through onFailure, so the
                                    // listener receives code 2002.
                                    onFailure(call, IOException("HTTP ${response.code}"))
                                } else if (!TextUtils.isEmpty(ephemeris)) {
                                    val buffer = ephemeris.toByteArray(StandardCharsets.UTF_8)
                                    // On success, an empty body is skipped without telling the
                                    // listener. The time is passed in whole seconds.
                                    Jni.injectEphemeris(
                                        buffer,
                                        System.currentTimeMillis() / 1000,
                                        location.latitude,
                                        location.longitude,
                                        location.altitude,
                                        "UBX"
                                    )
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    fun getMyLocation(context: Context): Location? {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            LogUtil.i("getMyLocation without permission")
            return null
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        // GPS is chosen over the network provider when both are enabled, and with neither the
        // method returns null.
        val locationProvider = when {
            providers.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            providers.contains(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return null
        }
        // This returns only a cached fix, so the result can be null even with permission and an
        // enabled provider.
        return locationManager.getLastKnownLocation(locationProvider)
    }
}
