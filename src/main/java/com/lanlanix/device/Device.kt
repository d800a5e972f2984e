/*
 * Declares the controller contract for a device: connection, signal strength, location, satellite,
 * NMEA, RTCM and IMU listeners, correction-service credentials, coordinate system, laser state and
 * firmware update. Most data reaches the caller through registered listeners or callbacks, since
 * those methods return Unit.
 */
package com.lanlanix.device

import android.content.Context
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.device.DeviceInterval
import com.lanlanix.device.listener.DeviceStatesListener
import com.lanlanix.device.listener.NMEAListener
import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.listener.RSSIListener
import com.lanlanix.device.listener.RTCMListener
import com.lanlanix.device.listener.SatelliteListener
import com.lanlanix.device.listener.WLocationListener
import com.lanlanix.device.util.DeviceType
import org.json.JSONException

interface Device {
    fun connect(context: Context)

    /**
     * BleDevice overrides only the single-argument connect.
     */
    fun connect(context: Context, coordinateSystem: CoordinateSystem)

    fun disconnect()

    val deviceInfo: DeviceInfo?

    val deviceType: DeviceType

    val name: String

    /**
     * In BleDevice this replaces any earlier listener and cancels the previous read first;
     * removeRssiListener drops the listener.
     */
    fun getRssi(rssiListener: RSSIListener)

    fun removeRssiListener()

    fun registerLocationListener(listener: WLocationListener?)

    /**
     * Get the location information of a base station
     */
    fun getStationLocation(): DoubleArray?

    fun registerSatelliteListener(listener: SatelliteListener?)

    fun registerDataRate(
        onDataRateCallback: (Int) -> Unit,
        onDiffRateCallback: (Int) -> Unit
    )

    fun registerSatesListener(listener: DeviceStatesListener)

    /**
     * 获取是否使用Cors
     */
    fun isUseCors(): Boolean

    /**
     * 获取当前坐标系
     */
    fun getCoordinateSystem(): CoordinateSystem

    /**
     * 更改坐标系
     */
    fun setCoordinateSystem(coordinateSystem: CoordinateSystem)

    /**
     * Takes the host, port, account, password and mount point of an NTRIP caster;
     * setAccountToDevice takes the same five values.
     */
    fun setAccount(
        ip: String,
        port: Int,
        account: String,
        password: String,
        mountPoint: String
    )

    fun resetAccount()

    fun setAccountToDevice(
        ip: String,
        port: Int,
        account: String,
        password: String,
        mountPoint: String
    )

    fun closeDeviceNtrip()

    fun setNMEAEnable(nema: NMEA, enable: Boolean)

    fun setNMEAListener(listener: NMEAListener?)

    fun registerRTCMAListener(listener: RTCMListener)

    /**
     * 打开差分输出
     */
    fun openRTCM(type: Array<RTCM>, interval: RTCMInterval)

    /**
     * 关闭差分输出
     */
    fun closeRTCM()

    /**
     * 设置数据采集频率
     */
    fun setInterval(interval: DeviceInterval)

    fun setLaserState(isOpen: Boolean)

    fun isLaserOpen(): Boolean?

    fun setImuRate(rate: Int)

    /**
     * The callback receives one LongArray followed by six FloatArrays on each fixed update.
     */
    fun setIMUFixedUpdateListener(callback: ((LongArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray) -> Unit))

    fun setIMUListener(callback: ((FloatArray) -> Unit))

    /**
     * Declares JSONException for Java callers. In the flow shown, progress rises to 30 while
     * downloading and reaches 100 once no pack needs resending, and failures go to onError.
     */
    @Throws(JSONException::class)
    fun updateFirmware(
        context: Context,
        progressListener: ProgressListener
    )

}
