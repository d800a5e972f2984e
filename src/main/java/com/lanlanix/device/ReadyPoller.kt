/*
 * Resends a protocol reset every second until device info arrives.
 */
package com.lanlanix.device

import kotlinx.coroutines.delay

internal suspend fun pollUntilReady(bleDevice: BleDevice3) {
    while (bleDevice.deviceInfo == null) {
        delay(1000)
        bleDevice.sendProtocolReset()
    }
}
