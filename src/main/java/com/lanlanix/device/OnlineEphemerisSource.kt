/*
 * Fetches ephemeris and position aid data over HTTP for a given location and forwards RTCM, NMEA
 * and rate settings to the native layer. The request is queued and returns at once;
 * EphemerisResponseCallback handles the response with the listener on an OkHttp thread.
 */
package com.lanlanix.device

import android.location.Location
import com.lanlanix.device.device.DeviceInterval
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale

class OnlineEphemerisSource : GnssOutputControl {

    override fun setLocationListener(location: Location, listener: (ByteArray) -> Unit) {
        // Locale.US keeps the decimal point a dot, so a latitude of 31.2304 becomes 31.230400 in
        // the query whatever the device locale.
        val url =
            "https://online-live1.services.u-blox.com/GetOnlineData.ashx?token=YOUR_ASSISTNOW_TOKEN;gnss=gps,glo,qzss,bds,gal;datatype=eph,pos;lat=%.6f;lon=%.6f;alt=%.6f;pacc=1000;filteronpos".format(
                Locale.US,
                location.latitude,
                location.longitude,
                location.altitude
            )

        // A new client is built on each call; the POST body is an empty form, so all parameters
        // travel in the URL.
        OkHttpClient().newCall(
            Request.Builder()
                .url(url)
                .post(FormBody.Builder().build())
                .build()
        ).enqueue(EphemerisResponseCallback(listener))
    }

    override fun closeRTCM() {
        Jni.setRTCMStatus(RTCM.RTCM1074.type, false)
        Jni.setRTCMStatus(RTCM.RTCM1084.type, false)
        Jni.setRTCMStatus(RTCM.RTCM1094.type, false)
        Jni.setRTCMStatus(RTCM.RTCM1124.type, false)
        // Setting the SFR rate to 0 goes with turning off the four RTCM types named above.
        Jni.setSFRRate(0)
    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        // One interval value sets both the output rate and the SFR rate.
        Jni.setRate(interval.value, false)
        type.forEach {
            Jni.setRTCMStatus(it.type, true)
        }
        Jni.setSFRRate(interval.value)
    }

    override fun setInterval(interval: DeviceInterval) {
        Jni.setRate(interval.value, false)
    }

    override fun setNMEAEnable(type: NMEA, switcher: Boolean) {
        // The type string gets a "**" prefix, so a type GGA reaches the native call as **GGA.
        Jni.setNMEAEnable("**${type.type}", switcher)
    }


}
