/*
 * Turns NMEA toggles and interval changes for this protocol into Jni calls.
 */
package com.lanlanix.device

import android.location.Location
import com.lanlanix.device.device.DeviceInterval

internal class Model7Protocol : GnssOutputControl {

    override fun openRTCM(
        type: Array<RTCM>, interval: RTCMInterval
    ) {
    }

    override fun closeRTCM() {
    }

    override fun setNMEAEnable(type: NMEA, flag: Boolean) {
        Jni.setNMEAEnable("**${type.type}", flag)
    }

    override fun setInterval(interval: DeviceInterval) {
        // One interval value fills both numeric fields; for example, a value of 5 sends
        // $CFGNAV,5,5,3 followed by CRLF.
        Jni.setCommand("\$CFGNAV,${interval.value},${interval.value},3\r\n")
    }

    override fun setLocationListener(location: Location?, listener: (ByteArray) -> Unit) {
    }
}
