/*
 * Adds a ByJs entry point that passes each scanned Device unchanged to the inherited onScanDevice
 * handler.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.Device

open class mOnScanListenerByJs(lanlaNixDrive: LanlaNixDrive) : mOnScanListener(lanlaNixDrive) {
	open fun onScanDeviceByJs (device: Device) {
		onScanDevice(device) 
	}
}
