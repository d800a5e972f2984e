/*
 * DiscoveryReceiver calls onScanDevice with the ScanManager device for each accepted discovery.
 */
package com.lanlanix.device.listener

import com.lanlanix.device.Device

interface OnScanListener {
    fun onScanDevice(device: Device)
}
