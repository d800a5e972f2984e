/*
 * Turns device callbacks into state and events on a BaseDeviceController. It stores battery level,
 * IMU values, laser status and device info on the controller, and passes data on to the listeners
 * and channels the controller exposes. Most listener calls run in new coroutines on the main
 * dispatcher, so the callback returns at once. The device-info path also starts a package update
 * request on the IO dispatcher. Storing deviceInfo ends the once-a-second protocol reset loop
 * started by GattCallbackHandler, and onLocationReceive reuses the IMU values last stored by
 * onIMUReceive.
 */
package com.lanlanix.device

import android.location.Location
import android.util.Base64
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.DeviceNtripAccount
import com.lanlanix.device.bean.SatelliteInfo
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.listener.DeviceListener
import com.lanlanix.device.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

/**
 * The location may be null, and then no location listener is attached to the RTCM controller when
 * device info arrives.
 */
class DeviceEventHandler(private val device: BaseDeviceController, private val location: Location?) : DeviceListener {

    override fun onRTCMReceive(byteArray: ByteArray) {
        // The RTCM type is parsed natively on the calling thread before the listener check, so the
        // parse runs even when no listener is set.
        val rtcmType = Jni.getRTCMType(byteArray)
        device.rtcmListener?.onRTCMReceiver(rtcmType, byteArray)
    }

    override fun onSFRReceive(byteArray: ByteArray) {
        device.rtcmListener?.onSFRReceiver(byteArray)
    }

    override fun onBatteryInfoReceive(level: Int, charging: Boolean) {
        // Clamps the level to at least 1: a report of 0 or -3 stores 1, and 80 stores 80. The
        // charging flag is not kept.
        device.batteryLevel = 1.coerceAtLeast(level)
    }

    override fun onDataReceive(byteArray: ByteArray) {
        // trySendBlocking holds this callback thread while the capacity-1 command channel built in
        // GattCallbackHandler is full. With no channel yet, the bytes are dropped, and the result
        // of a failed send is ignored.
        device.commandChannel?.trySendBlocking(byteArray)
    }

    override fun onDeviceInfoReceive(deviceInfo: DeviceInfo) {
        // Stored first, because a non-null deviceInfo is what stops the protocol reset loop in
        // GattCallbackHandler.
        device.deviceInfo = deviceInfo
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            DeviceInfoNotifier(device, deviceInfo).notifyInfoChange()
        }
        device.initProtocol()
        location?.let { loc ->
            device.rtcmController?.setLocationListener(loc) {
                // Data from the location listener reaches the controller as ephemeris data through
                // forwardToDevice.
                forwardToDevice(device, it)
            }
        }
        val sn = deviceInfo.serialNumber
        val deviceId = deviceInfo.deviceID
        // These values are read now, on the callback thread, so the IO request uses the coordinate
        // system in effect when device info arrived, even if it changes later.
        val coordinateSystem = device.coordinateSystem
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            PackageUpdateRequest(deviceId, sn, device, coordinateSystem).request()
        }
    }

    override fun onIMUFixedUpdateReceive(
        timeArray: IntArray,
        accX: FloatArray,
        accY: FloatArray,
        accZ: FloatArray,
        gyroX: FloatArray,
        gyroY: FloatArray,
        gyroZ: FloatArray,
    ) {
        // Each timestamp is widened from Int to Long, and the six axis arrays pass through
        // unchanged.
        device.imuFixedUpdateListener?.invoke(
            timeArray.map { it.toLong() }.toLongArray(),
            accX, accY, accZ,
            gyroX, gyroY, gyroZ
        )
    }

    override fun onIMUReceive(array: FloatArray) {
        device.imuListener?.invoke(array)
        // The listener sees the array before it is stored. onLocationReceive reads indices 0 to 5
        // of the stored array, so it must hold at least six values.
        device.imuValues = array
    }

    override fun onLaserStatusReceive(laserOpen: Boolean) {
        device.laserOpen = laserOpen
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            LaserStateNotifier(device, laserOpen).run()
        }
    }

    override fun onLocationReceive(location: WLocation) {
        location.power = device.batteryLevel
        location.accXYZ[0] = device.imuValues[0]
        // Y acceleration is the only value whose sign is flipped; the values at indices 3 to 5 are
        // copied as they are.
        location.accXYZ[1] = -device.imuValues[1]
        location.accXYZ[2] = device.imuValues[2]
        location.palXYZ[0] = device.imuValues[3]
        location.palXYZ[1] = device.imuValues[4]
        location.palXYZ[2] = device.imuValues[5]
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            LocationNotifier(device, location).run()
        }
    }

    override fun onNMEAReceive(byteArray: ByteArray) {
        val nmeaStr = String(byteArray)
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            device.nmeaListener?.onReceiveNMEA(nmeaStr)
        }
        // Only text that starts with $, contains GGA and is at least 50 characters long reaches
        // the diff task, and it does so on the callback thread rather than the main one.
        if (nmeaStr.startsWith("$") && nmeaStr.contains("GGA") && nmeaStr.length >= 50) {
            device.diffTask?.onLine(nmeaStr)
        }
    }

    override fun onAccountReceive(
        ip: String,
        port: Int,
        account: String,
        mountPoint: String,
        value: Int
    ) {
        val ntripAccount = if (account.isNotEmpty()) {
            // The account is Base64 text that decodes to user:password. Splitting on the colon and
            // dropping trailing empty parts turns "user:" into one part and "a:b:c" into three;
            // both fall back to empty credentials. Invalid Base64 makes decode throw.
            val auth = String(Base64.decode(account, Base64.NO_WRAP)).split(":".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            if (auth.size == 2) {
                DeviceNtripAccount(ip, port, auth[0], auth[1], mountPoint, value)
            } else {
                DeviceNtripAccount(ip, port, "", "", mountPoint, value)
            }
        } else {
            DeviceNtripAccount(ip, port, "", "", mountPoint, value)
        }
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            DeviceAccountNotifier(device, ntripAccount).notifyAccountChange()
        }
    }

    override fun onSatelliteReceive(satelliteList: List<IntArray>) {
        // With no satellite listener, nothing is parsed. The listener is checked again inside the
        // main-thread coroutine.
        if (device.satelliteListener != null) {
            val list = mutableListOf<SatelliteInfo>()
            satelliteList.forEach {
                // Each record is [system, n, used, elevation, azimuth, prn, n signal values, n signal
                // types], so its size must equal 2n + 6; with n = 2 that is 10. Records of any
                // other size are skipped, and every record needs at least two elements for it[1]
                // to be read.
                if (it.size == it[1] * 2 + 6) {
                    val system = when (it[0]) {
                        0 -> "G"
                        2 -> "E"
                        3 -> "J"
                        1 -> "R"
                        4 -> "C"
                        else -> ""
                    }
                    val used = it[2] > 0
                    val elevation = it[3]
                    val azimuth = it[4]
                    val prn = it[5]
                    val signalMap = mutableMapOf<String, Int>()
                    for (index in 0 until it[1]) {
                        val signalCn0 = it[index + 6]
                        // The value at index + 6 pairs with its type at index + 6 + n. With n = 2,
                        // values sit at 6 and 7 and types sit at 8 and 9.
                        val name = signalName(typeToBand(it[0], it[index + 6 + it[1]]))
                        val current = signalMap[name]
                        // Several types can map to one band name, and the map keeps the highest
                        // value. For example, GPS types 1 and 2 with values 40 and 45 both become
                        // L1, and L1 holds 45.
                        signalMap[name] = current?.coerceAtLeast(signalCn0) ?: signalCn0
                    }
                    list.add(SatelliteInfo(system, used, signalMap, elevation, azimuth, prn))
                }
            }
            CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
                device.satelliteListener?.onReceiveSatellite(list)
            }
        }
    }

    /**
     * Any index outside 0 to 8, including the 15 that typeToBand returns for unmatched types,
     * gives UNKNOW.
     */
    private fun signalName(index: Int): String = when (index) {
        0 -> "L1"
        1 -> "L2"
        2 -> "L5"
        3 -> "E5"
        4 -> "E6"
        5 -> "E1"
        6 -> "B1"
        7 -> "B2"
        8 -> "B3"
        else -> "UNKNOW"
    }

    // 根据卫星系统和信号类型返回 signalName 使用的频段索引
    private fun typeToBand(system: Int, type: Int): Int {
        // System codes match the letter mapping in onSatelliteReceive. System 3 shares the table
        // of system 0, so system 3 with type 5 gives band 1, which is L2.
        return when (system) {
            0 -> when (type) {
                1, 2, 3 -> 0
                4, 5, 6 -> 1
                7, 8 -> 2
                else -> 15
            }
            2 -> when (type) {
                1, 2, 3 -> 3
                4, 5 -> 4
                6, 7 -> 5
                else -> 15
            }
            4 -> when (type) {
                1, 2, 3 -> 6
                4, 5, 6, 7, 11, 12 -> 7
                8, 9, 10 -> 8
                else -> 15
            }
            3 -> when (type) {
                1, 2, 3 -> 0
                4, 5, 6 -> 1
                7, 8 -> 2
                else -> 15
            }
            1 -> when (type) {
                1, 2 -> 0
                3, 4 -> 1
                else -> 15
            }
            else -> 15
        }
    }

    override fun onNtripResponse(response: String) {
        // The response is only logged.
        LogUtil.i("device Ntrip $response")
    }

    companion object {
        /**
         * Called from the location listener set up in onDeviceInfoReceive.
         */
        fun forwardToDevice(device: BaseDeviceController, data: ByteArray) {
            device.onEphemerisReceived(data)
        }
    }
}
