/*
 * Passes a fixed DeviceInfo to the device's states listener, if one is registered.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.DeviceInfo

internal class DeviceInfoNotifier(
    private val device: AbstractDevice,
    private val info: DeviceInfo
) {
    fun notifyInfoChange() {
        device.statesListener?.onDeviceInfoChange(info)
    }
}
