/*
 * Base class whose hooks all default to empty bodies, so a subscriber overrides only the laser,
 * connection, device-info or account changes it cares about.
 */
package com.lanlanix.device.listener

import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.DeviceNtripAccount

abstract class DeviceStatesListener {
    open fun onLaserStateChange(isOpen: Boolean) {}
    open fun onConnectionStateChange(isConnect: Boolean) {}
    open fun onDeviceInfoChange(deviceInfo: DeviceInfo) {}
    open fun onDeviceAccountChange(account: DeviceNtripAccount) {}
}
