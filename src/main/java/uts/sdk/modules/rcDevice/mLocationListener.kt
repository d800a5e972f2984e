/*
 * Listens to RTK events for a RTKDrive. Satellite lists are formatted into one log message, and
 * Bluetooth state changes update the drive's connection flags and report through its callbacks.
 * The location and read handlers are empty.
 */
package uts.sdk.modules.rcDevice

import com.velvavio.rtk.BluetoothService
import com.velvavio.rtk.LocationListener
import com.velvavio.rtk.SatelliteInfo

import io.dcloud.uniapp.extapi.hideLoading
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearInterval
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

open class mLocationListener : LocationListener {
  open lateinit var rTKDrive: RTKDrive;
  override fun onLocationChanged(): Unit {}
  override fun onRead(msg: String): Unit {}
  override fun onReceiveSatellite(list: List<SatelliteInfo>): Unit {
    var satStr: String = "";
    list.forEach(fun(it: SatelliteInfo){
      // Any satType not listed below, such as 5, keeps the label OTHER.
      var satelliteType: String = "OTHER";
      when (it.satType) {
        1 -> 
          satelliteType = "GPS";
        2 -> 
          satelliteType = "GLONASS";
        3 -> 
          satelliteType = "Galileo";
        4 -> 
          satelliteType = "BDS";
        6 -> 
          satelliteType = "QZSS";
      }
      // Each satellite adds one CRLF-terminated line with its type, PRN, elevation, azimuth and
      // L1, L2 and L5 values.
      satStr += "${satelliteType},编号:${it.prn},高度角:${it.elev}°,方位角:${it.azi}°,L1:${it.L1}dB,L2:${it.L2}dB,L5:${it.L5}dB" + "\r\n";
    });
    // An empty list leaves satStr empty, so nothing is logged.
    if (satStr != "") {
      rTKDrive.deviceOption.logger?.invoke(object : UTSJSONObject() {
        var opt: String = "onReceiveSatellite"
        var msg: String = "接收到卫星信息:" + satStr
      });
    }
  }
  override fun onBluetoothConnStatusChange(state: Int): Unit {
    if (state == BluetoothService.STATE_CONNECTED) {
      hideLoading();
      rTKDrive.isConnect = true;
      rTKDrive.deviceOption.connSuccess?.invoke(
        _uO("ret" to 0, "device" to rTKDrive.deviceOption.device)
      );
    } else if (state == BluetoothService.STATE_NONE) {
      hideLoading();
      // connFail is called only while isDistroy is false.
      if (!rTKDrive.isDistroy) {
        rTKDrive.deviceOption.connFail?.invoke(
          RCDeviceApiFailImpl(82510005)
        );
      }
      rTKDrive.isConnect = false;
      rTKDrive.scan = false;
      // A value of -1 means no location interval is running. The timer is cleared and the marker
      // reset, so a repeated STATE_NONE skips this step.
      if (!numberEquals(rTKDrive.onReceiveLocationTimes, -1)) {
        clearInterval(rTKDrive.onReceiveLocationTimes);
        rTKDrive.onReceiveLocationTimes = -1;
      }
    }
    console.log("状态变化：" + state);
  }
  constructor(rTKDrive: RTKDrive) {
    this.rTKDrive = rTKDrive;
  }
}
