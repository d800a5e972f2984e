/*
 * Adds ByJs methods that call the matching mDeviceStatesListener handlers unchanged. Script code
 * can then trigger the same connection, laser, info and account handling that the device library
 * triggers.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.DeviceNtripAccount

open class mDeviceStatesListenerByJs(lanlaNixDrive: LanlaNixDrive): mDeviceStatesListener(lanlaNixDrive) {
    open fun onConnectionStateChangeByJs(isConnect: Boolean) {
        return onConnectionStateChange(isConnect)
    }
    open fun onLaserStateChangeByJs(isOpen: Boolean) {
        return onLaserStateChange(isOpen)
    }
    open fun onDeviceInfoChangeByJs(deviceInfo:DeviceInfo) {
        return onDeviceInfoChange(deviceInfo)
    }
    open fun onDeviceAccountChangeByJs(account: DeviceNtripAccount) {
        return onDeviceAccountChange(account)
    }
}
