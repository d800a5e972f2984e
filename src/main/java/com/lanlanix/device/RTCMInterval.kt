/*
 * HZ_1 sends once a second, HZ_2 twice a second, and S_5 once every five seconds.
 */
package com.lanlanix.device

/**
 * RTCM output interval; value is in milliseconds.
 */
enum class RTCMInterval(val value: Int) {
    HZ_1(1000), HZ_2(500), S_5(5000)
}
