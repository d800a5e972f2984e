/*
 * Filters Bluetooth discovery broadcasts. Only ACTION_FOUND intents carrying a device are
 * examined. A device reaches the scan listener only if its name passes ScanManager.checkDeviceName
 * and a listener is set; otherwise it is dropped without notice.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands each found Bluetooth device whose name passes checkDeviceName to ScanManager.scanListener.
 */
internal class DiscoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_FOUND) return
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        // getName can be null for a device with no name; it is passed to checkDeviceName as it is.
        if (ScanManager.checkDeviceName(device.name)) {
            ScanManager.scanListener?.onScanDevice(ScanManager.getDevice(device))
        }
    }
}
