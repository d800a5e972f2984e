/*
 * Builds UBX byte sequences and hands each one, as a "$D,"-prefixed hex line with two checksum
 * bytes, to the callback given at construction. openRTCM first sends a rate command from
 * setMeasurementRate, then a fixed list plus one command per requested RTCM type. closeRTCM sends
 * eight sequences equal to ones openRTCM can send except for a zero last entry, then sets the rate
 * for DeviceInterval.HZ_5 through setInterval. setNMEAEnable and setLocationListener have empty
 * bodies. No state is kept beyond the callback, so each call sends its commands independently of
 * earlier ones.
 */
package com.lanlanix.device

import android.location.Location
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.device.DeviceInterval

/**
 * callback is invoked synchronously, once per finished command string.
 */
class UbxConfigurator(private val callback: (String) -> Unit) : GnssOutputControl {

    companion object {
        /**
         * 将 UBX 指令转换为 "$D," 开头的十六进制字符串，并附加校验和
         */
        private fun buildCommand(array: IntArray): String {
            val sb = StringBuilder()
            var checksumB = 0

            sb.append("\$D,")

            var checksumA = 0

            for ((i, r) in array.withIndex()) {
                // r or -0x100 sets the upper 24 bits, so toHexString always gives eight characters
                // and substring(6) keeps the low byte: 0x0A gives "ffffff0a", then "0a", and 0x1FF
                // gives "ff".
                sb.append(Integer.toHexString(r or -0x100).substring(6))
                // 校验和从第 3 个字节开始计算
                if (i > 1) {
                    // checksumA sums the bytes and checksumB sums the successive checksumA values;
                    // e.g. entries 0x10, 0x20, 0x01, 0x02 give A = 3 and B = 1 + 3 = 4, so the
                    // result is "$D,102001020304\n".
                    checksumA += r
                    checksumB += checksumA
                }
            }

            // Only the low byte of each sum is written, checksumA first and then checksumB, so sums
            // above 0xFF wrap.
            sb.append(Integer.toHexString(checksumA or -0x100).substring(6))

            sb.append(Integer.toHexString(checksumB or -0x100).substring(6))

            // A single "\n" ends each command, so a 15-entry array yields 3 + 30 + 4 + 1 = 38
            // characters.
            sb.append("\n")

            return sb.toString()
        }
    }

    override fun closeRTCM() {
        // Equal to the openRTCM sequence whose last entry is 0x02, but ending in 0x00; the eight
        // sequences here differ from each other only at indices 10 to 12.
        callback(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x32,
                    0x02,
                    0x91,
                    0x20,
                    0x00
                )
            )
        )
        // Same bytes as openRTCM's first fixed command, which ends in 0x0F there.
        callback(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0xA4,
                    0x00,
                    0x11,
                    0x20,
                    0x00
                )
            )
        )
        // Zero-ended form of openRTCM's RTCM1074 command.
        callback(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x5F,
                    0x03,
                    0x91,
                    0x20,
                    0x00
                )
            )
        )
        // Zero-ended form of the RTCM1084 command.
        callback(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x64,
                    0x03,
                    0x91,
                    0x20,
                    0x00
                )
            )
        )
        // Zero-ended form of the RTCM1087 command.
        callback(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0xD2,
                    0x02,
                    0x91,
                    0x20,
                    0x00
                )
            )
        )
        // Zero-ended form of the RTCM1094 command.
        callback(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x69,
                    0x03,
                    0x91,
                    0x20,
                    0x00
                )
            )
        )
        // Zero-ended form of the RTCM1124 command.
        callback(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x6E,
                    0x03,
                    0x91,
                    0x20,
                    0x00
                )
            )
        )
        // Zero-ended form of openRTCM's last fixed command, which ends in 0x05 there.
        callback(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x48,
                    0x00,
                    0x91,
                    0x20,
                    0x00
                )
            )
        )
        // After the eight sequences, setInterval sends a setMeasurementRate command with HZ_5's
        // value; all of this is sent whether or not openRTCM ran before.
        setInterval(interval = DeviceInterval.HZ_5)
    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        // The rate command goes straight to callback, before the list is built, so it always
        // precedes the other commands.
        setMeasurementRate(interval.value)
        // The list holds one leading fixed command, one command per entry of type in array order,
        // then two fixed ones; an empty array sends only the three fixed ones, and a repeated type
        // sends its command again.
        val commands = arrayListOf<String>()
        commands.add(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0xA4,
                    0x00,
                    0x11,
                    0x20,
                    0x0F
                )
            )
        )
        // Each type maps to one sequence ending in 0x01 that differs from the others only at
        // indices 10 and 11.
        for (item in type) {
            commands.add(
                when (item) {
                    RTCM.RTCM1074 ->
                        buildCommand(
                            intArrayOf(
                                0xB5,
                                0x62,
                                0x06,
                                0x8A,
                                0x09,
                                0x00,
                                0x00,
                                0x01,
                                0x00,
                                0x00,
                                0x5F,
                                0x03,
                                0x91,
                                0x20,
                                0x01
                            )
                        )

                    RTCM.RTCM1084 ->
                        buildCommand(
                            intArrayOf(
                                0xB5,
                                0x62,
                                0x06,
                                0x8A,
                                0x09,
                                0x00,
                                0x00,
                                0x01,
                                0x00,
                                0x00,
                                0x64,
                                0x03,
                                0x91,
                                0x20,
                                0x01
                            )
                        )

                    RTCM.RTCM1087 ->
                        buildCommand(
                            intArrayOf(
                                0xB5,
                                0x62,
                                0x06,
                                0x8A,
                                0x09,
                                0x00,
                                0x00,
                                0x01,
                                0x00,
                                0x00,
                                0xD2,
                                0x02,
                                0x91,
                                0x20,
                                0x01
                            )
                        )

                    RTCM.RTCM1094 ->
                        buildCommand(
                            intArrayOf(
                                0xB5,
                                0x62,
                                0x06,
                                0x8A,
                                0x09,
                                0x00,
                                0x00,
                                0x01,
                                0x00,
                                0x00,
                                0x69,
                                0x03,
                                0x91,
                                0x20,
                                0x01
                            )
                        )

                    RTCM.RTCM1124 ->
                        buildCommand(
                            intArrayOf(
                                0xB5,
                                0x62,
                                0x06,
                                0x8A,
                                0x09,
                                0x00,
                                0x00,
                                0x01,
                                0x00,
                                0x00,
                                0x6E,
                                0x03,
                                0x91,
                                0x20,
                                0x01
                            )
                        )
                }
            )
        }

        commands.add(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x32,
                    0x02,
                    0x91,
                    0x20,
                    0x02
                )
            )
        )
        commands.add(
            buildCommand(
                intArrayOf(
                    0xB5,
                    0x62,
                    0x06,
                    0x8A,
                    0x09,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x48,
                    0x00,
                    0x91,
                    0x20,
                    0x05
                )
            )
        )
        // Commands go out in list order, one callback call each.
        for (command in commands) {
            this.callback(command)
        }
    }

    /**
     * Sends the same rate command as setMeasurementRate, using the interval's value.
     */
    override fun setInterval(interval: DeviceInterval) {
        setMeasurementRate(interval.value)
    }

    override fun setNMEAEnable(type: NMEA, enable: Boolean) {
    }

    override fun setLocationListener(
        location: Location?,
        listener: (ByteArray) -> Unit
    ) {
    }

    /**
     * 设置定位频率
     */
    fun setMeasurementRate(rate: Int) {
        // Every entry is fixed except the last two, which carry rate low byte first: rate 1000
        // gives 0xE8 at index 14 and 0x03 at index 15.
        val arr = intArrayOf(
            0xB5,
            0x62,
            0x06,
            0x8A,
            0x0A,
            0x00,
            0x00,
            0x01,
            0x00,
            0x00,
            0x01,
            0x00,
            0x21,
            0x30,
            0x00,
            0x00
        )
        arr[14] = rate and 255
        arr[15] = rate shr 8
        callback(buildCommand(arr))
    }

}
