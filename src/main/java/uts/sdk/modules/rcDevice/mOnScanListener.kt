/*
 * Handles scan results for a LanlaNixDrive. When a device name starts with the configured
 * connName, it stops the scan first and then connects to that device.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.Device
import com.lanlanix.device.listener.OnScanListener

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout

open class mOnScanListener(lanlaNixDrive: LanlaNixDrive) : OnScanListener {
  open lateinit var scanTimes: Number
  open lateinit var lanlaNixDrive: LanlaNixDrive
  init {
    this.lanlaNixDrive = lanlaNixDrive;
    this.scanTimes = 0;
  }
  override fun onScanDevice(device: Device) {
    console.log("扫描到设备");
    // scanTimes acts as a gate. The first match sets it to 1, so further matches are ignored until
    // the timeout below puts it back to 0.
    if (device.name.startsWith(lanlaNixDrive.deviceOption.connName) && numberEquals(scanTimes, 0)) {
      scanTimes = inc(scanTimes);
      lanlaNixDrive.deviceOption.logger?.invoke(object : UTSJSONObject() {
        var opt: String = "onScanDevice"
        var msg: String = "扫描到设备:" + device.name
      });
      lanlaNixDrive.isScan = true;
      lanlaNixDrive.stopScan();
      lanlaNixDrive.connDevice(device);
      // allow the next scan hit to connect again after two seconds
      setTimeout(fun(){
        this.scanTimes = 0;
      }, 2000);
    }
  }
}
