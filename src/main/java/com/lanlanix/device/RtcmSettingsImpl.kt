/*
 * Configures the receiver's RTCM and NMEA output by sending command strings and whitelist changes
 * through Jni.
 */
package com.lanlanix.device

import android.location.Location

import com.lanlanix.device.device.DeviceInterval

class RtcmSettingsImpl : GnssOutputControl {
    override fun setLocationListener(
        location: Location,
        listener: (ByteArray) -> Unit
    ) {
    }

    override fun closeRTCM() {
        // The rate goes back to 1 Hz through setInterval, which also sends the save command.
        setInterval(DeviceInterval.HZ_1)
        Jni.setCommand("\$QXCFGMSG,2,0,0\r\n")
        // Only these four types are switched off, so other types enabled by openRTCM keep their
        // whitelist entries.
        Jni.setRTCMWhitelist(RTCM.RTCM1074.type,false)
        Jni.setRTCMWhitelist(RTCM.RTCM1084.type,false)
        Jni.setRTCMWhitelist(RTCM.RTCM1094.type,false)
        Jni.setRTCMWhitelist(RTCM.RTCM1124.type,false)


    }

    override fun openRTCM(type:Array<RTCM>,interval: RTCMInterval) {
        // In Kotlin, \$ is a literal dollar sign, so these strings are sent as written.
        Jni.setCommand("\$QXCFGPRT,0,0,,,h00000005,h00000007\r\n")
        // This rate command is not followed by the save command that setInterval sends.
        Jni.setCommand("\$QXCFGRATE,${interval.value},1\r\n")
        Jni.setCommand("\$QXCFGMSG,2,0,1\r\n")

        for (rtcm in type) {
            Jni.setRTCMWhitelist(rtcm.type,true)
        }
        // Types 1125 and 1042 are whitelisted on every call, whatever array is passed.
        Jni.setRTCMWhitelist(1125,true)
        Jni.setRTCMWhitelist(1042,true)


    }

    override fun setInterval(interval: DeviceInterval) {
        Jni.setCommand("\$QXCFGRATE,${interval.value},1\r\n")
        Jni.setCommand("\$QXCFGSAVE\r\n")

    }

    override fun setNMEAEnable(type: NMEA,enable: Boolean) {
        // The type name is prefixed with two asterisks before it is handed to Jni.
        Jni.setNMEAEnable( "**${type.type}",enable)

    }
}
