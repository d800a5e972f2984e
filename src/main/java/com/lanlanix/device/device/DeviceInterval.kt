/*
 * Each value is 1000 divided by the rate: HZ_5 is 200 ms, HZ_10 is 100 ms.
 */
package com.lanlanix.device.device

/**
 * Output interval; value is in milliseconds.
 */
enum class DeviceInterval(val value: Int) {
    HZ_1(1000), HZ_2(500), HZ_5(200), HZ_10(100)
}
