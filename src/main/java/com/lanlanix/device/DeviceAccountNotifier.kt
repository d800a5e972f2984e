package com.lanlanix.device

import com.lanlanix.device.bean.DeviceNtripAccount

/**
 * Captures the account now; nothing happens if statesListener is null.
 */
internal class DeviceAccountNotifier(
    private val manager: AbstractDevice,
    private val account: DeviceNtripAccount
) {
    fun notifyAccountChange() {
        manager.statesListener?.onDeviceAccountChange(account)
    }
}
