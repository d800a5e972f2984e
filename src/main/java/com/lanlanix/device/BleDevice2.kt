/*
 * Wraps a BLE BluetoothDevice as an AbstractDevice. connect opens an LE GATT connection driven by
 * gattCallback and creates a UbxConfigurator whose commands are queued on sendChannel through
 * sendString. Bytes passed to onDataReceived are turned into lowercase hex text and offered to the
 * same sendChannel. parseLocation turns one JSON report into either a forwarded RTCM, SFRBX or
 * NMEA payload or a filled WLocation, which postLocation then delivers on the main thread.
 * disconnect tears down gatt and cancels readChannel, and leaves sendChannel in place.
 */
package com.lanlanix.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.location.LocationManager
import android.text.TextUtils
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.listener.SatelliteListener
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import org.json.JSONObject

@SuppressLint("MissingPermission")
class BleDevice2(val device: BluetoothDevice) : AbstractDevice() {
    var gatt: BluetoothGatt? = null
    internal val gattCallback = GattCallback(this)

    /**
     * Both channels start null, and every send through them uses ?., so anything sent while a
     * channel is unset is dropped.
     */
    var sendChannel: Channel<String>? = null
    var readChannel: Channel<String>? = null

    companion object {
        /**
         * Companion extensions need a BleDevice2 receiver, so they read that instance's channels
         * and listeners. trySendBlocking waits on the calling thread for buffer space, and its
         * failure result on a closed channel is ignored.
         */
        fun BleDevice2.sendString(command: String) {
            sendChannel?.trySendBlocking(command)
        }

        fun BleDevice2.splitIntoChunks(
            data: ByteArray,
        ): ArrayList<ByteArray> {
            val result = ArrayList<ByteArray>()
            var offset = 0

            // Each chunk is a fixed 204 bytes: "$D," at 0–2, up to 200 data bytes at 3–202 and
            // '\n' at 203. A short final chunk keeps zero bytes between its data and the newline;
            // e.g. 450 bytes give chunks carrying 200, 200 and 50 bytes, the last zero from index
            // 53 to 202. Empty input gives an empty list.
            while (offset < data.size) {
                val chunkSize = minOf(data.size - offset, 200)
                val chunk = ByteArray(204)
                chunk[0] = '$'.code.toByte()
                chunk[1] = 'D'.code.toByte()
                chunk[2] = ','.code.toByte()
                chunk[chunk.lastIndex] = '\n'.code.toByte()

                System.arraycopy(data, offset, chunk, 3, chunkSize)
                result.add(chunk)
                offset += chunkSize
            }

            return result
        }

        /**
         * 解析设备上报的JSON数据
         */
        fun BleDevice2.parseLocation(
            json: String,
            wLocation: WLocation,
        ): WLocation? {
            try {
                // 含密码字段的数据不写入日志
                if (!json.contains("\"pswd\"")) {
                    LogUtil.i(json)
                }
                val jsonObject = JSONObject(json)

                // The first non-empty key wins: btid or pswd yields null at once, rtcm and sfrbx
                // are forwarded and yield null, and only a NEMA report that also carries GCC
                // produces a location. A missing key reads as "" via optString.
                val btid = jsonObject.optString("btid")
                if (!TextUtils.isEmpty(btid)) {
                    return null
                }
                val pswd = jsonObject.optString("pswd")
                if (!TextUtils.isEmpty(pswd)) {
                    return null
                }
                val rtcm = jsonObject.optString("rtcm")
                if (!TextUtils.isEmpty(rtcm)) {
                    // Each two hex characters become one byte, e.g. "0aff" gives 0x0A and -1 after
                    // toByte; a non-hex pair or an odd length throws inside the loop and the catch
                    // below returns null.
                    val payload = ByteArray(rtcm.length / 2)
                    for (i in rtcm.indices step 2) {
                        payload[i / 2] = rtcm.substring(i, i + 2).toInt(16).toByte()
                    }
                    rtcmListener?.onRTCMReceiver(Jni.getRTCMType(payload), payload)
                    return null
                }
                val sfrbx = jsonObject.optString("sfrbx")
                if (!TextUtils.isEmpty(sfrbx)) {
                    val payload = ByteArray(sfrbx.length / 2)
                    for (i in sfrbx.indices step 2) {
                        payload[i / 2] = sfrbx.substring(i, i + 2).toInt(16).toByte()
                    }
                    rtcmListener?.onSFRReceiver(payload)
                    return null
                }

                val nema = jsonObject.optString("NEMA")
                if (!TextUtils.isEmpty(nema)) {
                    // The sentence goes to nmeaListener on the main thread with "\r\n" appended,
                    // whether or not the location handling below succeeds.
                    CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
                        nmeaListener?.onReceiveNMEA(nema + "\r\n")
                    }

                    // Only $GNGGA sentences of at least 50 characters reach diffTask; all
                    // sentences still go to nmeaListener above.
                    if (nema.startsWith("\$GNGGA") && nema.length >= 50) {
                        diffTask?.onLine(nema)
                    }

                    // Without GCC a NEMA report is forwarded but falls through to return null.
                    val gcc = jsonObject.optString("GCC")
                    if (!TextUtils.isEmpty(gcc)) {
                        val gccArray = gcc.split(",".toRegex()).toTypedArray()
                        // GCC integers are scaled by 1/65536, e.g. 98304 gives 1.5; fewer than
                        // three fields throw and yield null, and palXYZ is written only when
                        // exactly six fields are present, otherwise it keeps its earlier values.
                        wLocation.accXYZ[0] = gccArray[0].toInt() / 65536f
                        wLocation.accXYZ[1] = gccArray[1].toInt() / 65536f
                        wLocation.accXYZ[2] = gccArray[2].toInt() / 65536f
                        if (gccArray.size == 6) {
                            wLocation.palXYZ[0] = gccArray[3].toInt() / 65536f
                            wLocation.palXYZ[1] = gccArray[4].toInt() / 65536f
                            wLocation.palXYZ[2] = gccArray[5].toInt() / 65536f
                        }
                        // Indices follow the NMEA GGA layout (1 time, 2–5 latitude and longitude
                        // with hemispheres, 6 fix, 7 satellites, 8 HDOP, 9 altitude, 11 geoid
                        // separation, 13 differential age), so fewer than 14 fields throws.
                        val nemaValue = nema.split(",".toRegex()).toTypedArray()
                        // NMEA 的 ddmm.mmmm 格式转换为度
                        wLocation.latitude = if ("S" == nemaValue[3]) {
                            // Example: "3015.1234" / 100 = 30.151234, whole part 30, remainder
                            // 0.151234 × 100 / 60 = 0.2520567, giving 30.2520567 degrees; "S"
                            // negates it and an unparseable value becomes 0.0.
                            val degrees = (nemaValue[2].toDoubleOrNull() ?: 0.0) / 100.0
                            val whole = degrees.toInt().toDouble()
                            -((degrees - whole) / 60.0 * 100 + whole)
                        } else {
                            val degrees = (nemaValue[2].toDoubleOrNull() ?: 0.0) / 100.0
                            val whole = degrees.toInt().toDouble()
                            (degrees - whole) / 60.0 * 100 + whole
                        }
                        // Same conversion for longitude; any hemisphere other than "W", including
                        // an empty one, gives a positive value.
                        wLocation.longitude = if ("W" == nemaValue[5]) {
                            val degrees = (nemaValue[4].toDoubleOrNull() ?: 0.0) / 100.0
                            val whole = degrees.toInt().toDouble()
                            -((degrees - whole) / 60.0 * 100 + whole)
                        } else {
                            val degrees = (nemaValue[4].toDoubleOrNull() ?: 0.0) / 100.0
                            val whole = degrees.toInt().toDouble()
                            (degrees - whole) / 60.0 * 100 + whole
                        }
                        wLocation.fixStatus = nemaValue[6].toIntOrNull() ?: 0
                        wLocation.nSatsInUse = nemaValue[7].toIntOrNull() ?: 0
                        wLocation.altitude = nemaValue[9].toDoubleOrNull() ?: 0.0
                        wLocation.altitudeCorr = nemaValue[11].toFloatOrNull() ?: 0f
                        wLocation.diffAge = nemaValue[13].toFloatOrNull() ?: 0f
                        // hDOP is null when unparseable, while vDOP and pDOP are always cleared on
                        // the passed-in object.
                        wLocation.hDOP = nemaValue[8].toDoubleOrNull()
                        wLocation.vDOP = null
                        wLocation.pDOP = null
                        wLocation.utc = nemaValue[1]

                        val sta = jsonObject.optString("STA")
                        // STA and LOC must be present: a missing key gives "", whose toInt throws,
                        // so the whole report yields null.
                        wLocation.power = sta.split(",".toRegex())[0].toInt()

                        val loc = jsonObject.optString("LOC")
                        val locArray =
                            loc.split(",".toRegex()).toTypedArray()
                        wLocation.nSatsInView = locArray[0].toInt()
                        // LOC accuracies are divided by 1000, e.g. 1500 becomes 1.5.
                        wLocation.accuracy = locArray[1].toFloat() / 1000f
                        wLocation.mVerticalAccuracy = locArray[2].toFloat() / 1000f

                        // The result is the caller's wLocation, mutated in place.
                        return wLocation
                    }
                }

                return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * 回调定位
         */
        fun BleDevice2.postLocation(
            location: WLocation,
        ) {
            // Each call starts its own coroutine on the main dispatcher; locationListener gets a
            // fresh WLocation tagged GPS_PROVIDER and filled by copyFrom, while satelliteListener
            // gets a value converted from the original object.
            CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
                // 使用安全调用操作符 ?. 来避免空指针异常
                locationListener?.onReceiveLocation(
                    WLocation(LocationManager.GPS_PROVIDER).apply {
                        copyFrom(location)
                    }
                )
                satelliteListener?.onReceiveSatellite(
                    SatelliteListener.convertFrom(location)
                )
            }
        }
    }

    private val hexDigits =
        charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

    init {
        // mAddress is set at construction, before any connect.
        mAddress = device.address

    }

    @SuppressLint("MissingPermission")
    override fun connect(context: Context) {
        super.connect(context)
        gatt = device.connectGatt(
            context.applicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE
        )
        // Runs on every connect but builds the UbxConfigurator only once; its lambda reads
        // sendChannel at send time, so it writes to whichever channel is current.
        initController()
    }

    private fun initController() {
        if (rtcmController == null) {
            rtcmController = UbxConfigurator {
                sendString(it)
            }
        }
    }

    override fun disconnect() {
        super.disconnect()
        gatt?.disconnect()
        gatt?.close()
        // readChannel is cancelled and cleared; sendChannel is not touched here.
        readChannel?.cancel()
        readChannel = null
    }

    override val deviceType get() = DeviceType.BLE
    override val name get() = device.name ?: ""

    override fun onDataReceived(byteArray: ByteArray) {
        val hex = StringBuilder()
        for (byte in byteArray) {
            // toInt sign-extends, so the masks keep just one nibble each: byte -1 gives "ff".
            // Every input byte yields exactly two characters.
            hex.append(hexDigits[byte.toInt() shr 4 and 0xF])
            hex.append(hexDigits[byte.toInt() and 0xF])
        }

        // trySend never waits: if sendChannel is null, full or closed, this data is dropped.
        sendChannel?.trySend(hex.toString())
    }

    override fun setCoordinateSystem(coordinateSystem: CoordinateSystem) {
    }

    override fun setLaserState(isOpen: Boolean) {
        LogUtil.i("device Lite RTK laser isOpen $isOpen")
        // Sends "$C,L,1\n" to open and "$C,L,0\n" to close.
        sendChannel?.trySendBlocking("\$C,L,${if (isOpen) 1 else 0}\n")
    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        // A running diffTask is cancelled and cleared before the base openRTCM runs.
        diffTask?.cancel()
        diffTask = null
        super.openRTCM(type, interval)
    }

    override fun resetAccount() {
        diffTask?.cancel()
        diffTask = null
    }
}
