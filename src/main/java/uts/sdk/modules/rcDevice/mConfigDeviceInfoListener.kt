/*
 * Receives CORS parameter callbacks for a RTKDrive, but every callback body is empty, so the
 * stored drive is kept and never read here.
 */
package uts.sdk.modules.rcDevice

import com.velvavio.rtk.ConfigDeviceInfoListener

open class mConfigDeviceInfoListener : ConfigDeviceInfoListener {
  open lateinit var rTKDrive: RTKDrive;
  override fun onGetCorsParaSuccess(ip: String, port: String, user: String, password: String, source: String): Unit {}
  override fun onSetCorsParaAck(state: Int): Unit {}
  override fun onSetPhoneCorsParaAck(state: Int): Unit {}
  constructor(rTKDrive: RTKDrive) {
    this.rTKDrive = rTKDrive;
  }
}
