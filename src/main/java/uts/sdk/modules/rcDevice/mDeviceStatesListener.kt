/*
 * Relays device state events to a LanlaNixDrive. Only the connection handler does work: the laser
 * and info handlers are empty, and the account handler only calls super.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.DeviceNtripAccount
import com.lanlanix.device.device.DeviceInterval
import com.lanlanix.device.listener.DeviceStatesListener

import io.dcloud.uniapp.extapi.hideLoading
import io.dcloud.uts._uO

open class mDeviceStatesListener(lanlaNixDrive: LanlaNixDrive) : DeviceStatesListener() {
  open lateinit var lanlaNixDrive: LanlaNixDrive

  init {
    this.lanlaNixDrive = lanlaNixDrive
  }

  override fun onConnectionStateChange(isConnect: Boolean) {
    lanlaNixDrive.isConnect = isConnect;
    // On connect it hides the loading dialog, sets the interval to HZ_1 and reports ret 0 with the
    // configured device to connSuccess. A disconnect only updates isConnect.
    if (isConnect) {
      hideLoading();
      lanlaNixDrive.device?.setInterval(DeviceInterval.HZ_1);
      lanlaNixDrive.deviceOption.connSuccess?.invoke(
        _uO("ret" to 0, "device" to lanlaNixDrive.deviceOption.device)
      );
    }

  }

  override fun onLaserStateChange(isOpen: Boolean) {

  }

  override fun onDeviceInfoChange(deviceInfo: DeviceInfo) {

  }

  override fun onDeviceAccountChange(account: DeviceNtripAccount) {
    super.onDeviceAccountChange(account)

  }

}
