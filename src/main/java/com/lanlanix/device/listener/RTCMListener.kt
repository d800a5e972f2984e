/*
 * Receives RTCM bytes tagged with an IntArray of types, and SFR bytes.
 */
package com.lanlanix.device.listener

interface RTCMListener {
    fun onRTCMReceiver(type: IntArray, byteArray: ByteArray)
    fun onSFRReceiver(byteArray: ByteArray)
}
