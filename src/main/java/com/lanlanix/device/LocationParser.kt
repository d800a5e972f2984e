/*
 * Reassembles notification text into complete {...} records. Each received string is appended to a
 * buffer. Every complete brace-delimited fragment is then parsed into a location, using the
 * callback's shared WLocation, and posted through the device.
 */
package com.lanlanix.device

import com.lanlanix.device.BleDevice2.Companion.parseLocation
import com.lanlanix.device.BleDevice2.Companion.postLocation
import com.lanlanix.device.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel

internal class LocationParser(
    private val channel: Channel<String>,
    private val device: BleDevice2,
    private val callback: GattCallback
) {
    suspend fun run(scope : CoroutineScope){
        val buffer = StringBuffer()

        for (str in channel) {
            scope.ensureActive()
            buffer.append(str)


            var left = buffer.indexOf("{")
            var right = buffer.indexOf("}")

            // 逐个取出缓冲区中的 {...} 片段进行解析
            if ((left != -1) && (right != -1)) {
                while ((left != -1) && (right != -1)) {
                    if (right > left) {
                        val locationStr = buffer.substring(left, right + 1)

                        val location = device.parseLocation(locationStr, callback.location)

                        if (location != null) {
                            LogUtil.i("parse  ${callback.location.fixStatus}  $locationStr")

                            device.postLocation(location)
                        }
                    }
                    // Everything up to the first '}' is removed even when no record was parsed.
                    // For example, buffer "x}{a}{b" first drops "x}", then parses and drops "{a}",
                    // and keeps "{b" for the next string.
                    buffer.replace(0, right + 1, "")

                    left = buffer.indexOf("{")
                    right = buffer.indexOf("}")
                }
            }
        }
    }
}
