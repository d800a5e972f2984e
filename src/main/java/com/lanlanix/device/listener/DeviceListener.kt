/*
 * Callback contract for everything pushed from a connected device: account details, device
 * information, raw byte streams, parsed locations, laser and battery status, satellite arrays, IMU
 * samples and NTRIP response text. Every method is abstract, so an implementer must supply a body
 * for each one, even if it is empty.
 */
package com.lanlanix.device.listener

import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.WLocation

interface DeviceListener {
    fun onAccountReceive(
        ip: String,
        port: Int,
        account: String,
        mountPoint: String,
        mode: Int,
    )

    fun onDeviceInfoReceive(deviceInfo: DeviceInfo)

    fun onNMEAReceive(byteArray: ByteArray)

    fun onRTCMReceive(byteArray: ByteArray)

    fun onDataReceive(byteArray: ByteArray)

    fun onLocationReceive(location: WLocation)

    fun onLaserStatusReceive(isOpen: Boolean)

    fun onSatelliteReceive(satelliteList: List<IntArray>)

    fun onBatteryInfoReceive(percent: Int, isCharging: Boolean)

    fun onSFRReceive(byteArray: ByteArray)

    fun onIMUReceive(array: FloatArray)

    fun onIMUFixedUpdateReceive(
        timeArray: IntArray,
        accX: FloatArray,
        accY: FloatArray,
        accZ: FloatArray,
        gyroX: FloatArray,
        gyroY: FloatArray,
        gyroZ: FloatArray,
    )
    fun onNtripResponse(response: String)
}
