/*
 * Requests a remote RSSI read, whose value arrives in BleGattCallback.onReadRemoteRssi.
 */
package com.lanlanix.device

import android.annotation.SuppressLint

class RssiPoller(val device: BleDevice3) {

    @SuppressLint("MissingPermission")
    suspend fun readRssi() {
        device.gatt?.readRemoteRssi()
    }
}
