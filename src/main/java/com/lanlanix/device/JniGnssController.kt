/*
 * Maps GNSS output settings onto native Jni calls; only interval and NMEA enable are forwarded,
 * and the other methods do nothing.
 */
package com.lanlanix.device

import android.location.Location
import com.lanlanix.device.device.DeviceInterval

class JniGnssController : GnssOutputControl {
    override fun setLocationListener(location: Location?, listener: (ByteArray) -> Unit) {

    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
    }

    override fun setInterval(interval: DeviceInterval) {
        Jni.setMxRate(interval.value)
    }

    override fun setNMEAEnable(type: NMEA, enble: Boolean) {
        // The NMEA type gets a "**" prefix first.
        Jni.setNMEAEnable("**" + type.type, enble)
    }

    override fun closeRTCM() {
    }

}
