/*
 * Adapts a WLocationListener to a LanlaNixDrive's options. Every location becomes the same
 * five-field JSON text RTKDrive sends and is passed on at once, with no throttling. Each error's
 * code is wrapped for connFail, and its message is dropped.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.listener.WLocationListener

import io.dcloud.uts.JSON
import io.dcloud.uts._uO

/**
 * Hands each location to data as JSON text and each device error to connFail.
 */
open class mWLocationListener(lanlaNixDrive: LanlaNixDrive) : WLocationListener {
  open lateinit var lanlaNixDrive: LanlaNixDrive

  init {
    this.lanlaNixDrive = lanlaNixDrive
  }

  override fun onReceiveLocation(location: WLocation) {
    lanlaNixDrive.deviceOption.data?.invoke(JSON.stringify(_uO(
      "latitude" to location.latitude, "longitude" to location.longitude, "altitude" to location.altitude,
      "fixStatus" to location.fixStatus, "nSatsInUse" to location.nSatsInUse
    )));
  }

  override fun onError(errCode: Int, message: String) {
    lanlaNixDrive.deviceOption.connFail?.invoke(LanlaNixApiFailImpl(errCode));
  }
}
