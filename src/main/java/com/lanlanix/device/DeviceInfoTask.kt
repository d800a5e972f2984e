/*
 * Wraps the device and its info in a DeviceInfoNotifier and fires it once, on the thread that
 * calls run.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.DeviceInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Tells the states listener what the device is.
 */
internal class DeviceInfoTask(private val device: AbstractDevice, private val info: DeviceInfo) {
    fun run(scope: CoroutineScope) {
        DeviceInfoNotifier(device, info).notifyInfoChange()
    }
}
