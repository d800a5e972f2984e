/*
 * Forwards each NMEA string received for a LanlaNixDrive to its logger as an onReceiveNMEA entry.
 * Nothing is sent when no logger is set.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.listener.NMEAListener

import io.dcloud.uts.UTSJSONObject

open class mNMEAListener(lanlaNixDrive: LanlaNixDrive) : NMEAListener {
  open lateinit var lanlaNixDrive: LanlaNixDrive

  init {
    this.lanlaNixDrive = lanlaNixDrive
  }

  override fun onReceiveNMEA(str: String) {
    lanlaNixDrive.deviceOption.logger?.invoke(object : UTSJSONObject() {
      var opt: String = "onReceiveNMEA"
      var msg: String = "接收到NMEA数据:" + str
    });
  }
}
