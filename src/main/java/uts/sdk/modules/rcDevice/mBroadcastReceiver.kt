/*
 * Handles system Bluetooth discovery broadcasts for a RTKDrive and connects to the first found
 * device whose name starts with the drive's connName.
 */
package uts.sdk.modules.rcDevice

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

open class mBroadcastReceiver : BroadcastReceiver {
  open lateinit var rTKDrive: RTKDrive
  open lateinit var scanTimes: Number
  override fun onReceive(context: Context, intent: Intent) {
    if (BluetoothDevice.ACTION_FOUND === intent.getAction()) {
      val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE);
      if (device != null) {
        if (device.name != null) {
          // Names ending in -BLE are skipped, and a match counts only while scanTimes is still 0.
          // The increment below then blocks later matches in this receiver instance, so one
          // instance makes at most one connDevice call.
          if (device.name!!.startsWith(rTKDrive.deviceOption.connName) && (!device.name!!.endsWith("-BLE")) && numberEquals(scanTimes, 0)) {
            scanTimes = inc(scanTimes);
            rTKDrive.deviceOption.logger?.invoke(object : UTSJSONObject() {
              var opt: String = "onScanDevice"
              var msg: String = "扫描到设备:" + device.name
            });
            rTKDrive.scan = true;
            rTKDrive.connDevice(device);
          }
        }
      }
    }
  }
  constructor(rTKDrive: RTKDrive) : super() {
    this.rTKDrive = rTKDrive;
    this.scanTimes = 0;
  }
}
