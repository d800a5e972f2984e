/*
 * Turns RTCM and NMEA output settings into text commands and whitelist changes sent through Jni.
 */
package com.lanlanix.device

import android.location.Location
import com.lanlanix.device.device.DeviceInterval
import java.util.Locale

internal class NmeaRtcmController : GnssOutputControl {

    override fun setLocationListener(location: Location?, listener: (ByteArray) -> Unit) {

    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        type.forEach {
            // Whole seconds by integer division, so an interval value of 5000 sends "RTCM1074 5";
            // each type is also whitelisted.
            Jni.setCommand("RTCM${it.type} ${interval.value / 1000}\r\n")
            Jni.setRTCMWhitelist(it.type, true)
        }
    }

    override fun closeRTCM() {
        // Always unlogs and removes from the whitelist the same four types, whatever was opened;
        // 1087 is not among them.
        Jni.setCommand("UNLOG RTCM${RTCM.RTCM1074.type}\r\n")
        Jni.setCommand("UNLOG RTCM${RTCM.RTCM1084.type}\r\n")
        Jni.setCommand("UNLOG RTCM${RTCM.RTCM1094.type}\r\n")
        Jni.setCommand("UNLOG RTCM${RTCM.RTCM1124.type}\r\n")
        Jni.setRTCMWhitelist(RTCM.RTCM1074.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1084.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1094.type, false)
        Jni.setRTCMWhitelist(RTCM.RTCM1124.type, false)
    }

    override fun setInterval(interval: DeviceInterval) {
        // HZ_1 gives "1"; other values are divided by 1000 and shown with one decimal, so 200
        // gives "0.2". A fixed locale keeps the separator from following the device locale.
        val seconds = if (interval.value == DeviceInterval.HZ_1.value) {
            "1"
        } else {
            String.format(Locale.CHINA,"%.1f", interval.value / 1000.0)
        }

        Jni.setCommand("\r\ngpgga $seconds\r\n")
        Jni.setCommand("gpgll $seconds\r\n")
        Jni.setCommand("gpgsa $seconds\r\n")
        Jni.setCommand("gpgsv $seconds\r\n")
        Jni.setCommand("gnrmc $seconds\r\n")
        Jni.setCommand("gpvtg $seconds\r\n")
        Jni.setCommand("gpzda $seconds\r\n")
        Jni.setCommand("gpgst $seconds\r\n")
        Jni.setCommand("gprmc $seconds\r\n")
    }

    override fun setNMEAEnable(type: NMEA, enable: Boolean) {
        Jni.setNMEAEnable("**${type.type}", enable)
    }

}
