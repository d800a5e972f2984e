/*
 * Forwards a fixed NTRIP account to the device's states listener; nothing happens when none is
 * registered.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.DeviceNtripAccount

internal class DeviceAccountNotifier(
    private val device: AbstractDevice,
    private val account: DeviceNtripAccount
) {
    fun notifyAccountChange() {
        device.statesListener?.onDeviceAccountChange(account)
    }
}
