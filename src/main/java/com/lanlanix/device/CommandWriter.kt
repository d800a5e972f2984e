/*
 * Drains the write channel on a coroutine and sends each queued command string to the device's
 * write characteristic as bytes, pausing 100 ms after every write. Commands beginning with "d30"
 * are first split by splitIntoChunks and written chunk by chunk, with the pause after each chunk.
 * All other commands go out in a single write.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.lanlanix.device.BleDevice2.Companion.splitIntoChunks
import com.lanlanix.device.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel

internal class CommandWriter(
    private val channel: Channel<String>,
    private val device: BleDevice2,
    private val characteristic: BluetoothGattCharacteristic,
    private val gatt: BluetoothGatt,
) {

    suspend fun run(scope: CoroutineScope) {
        for (command in channel) {
            // Throws on cancellation, so no further command is written once the job is cancelled.
            scope.ensureActive()
            LogUtil.i("rtcmdata : $command")
            if (command.startsWith("d30")) {
                val chunks = device.splitIntoChunks(command.toByteArray())
                for (chunk in chunks) {
                    characteristic.value = chunk
                    gatt.writeCharacteristic(characteristic)
                    delay(100)
                }
            } else {
                characteristic.value = command.toByteArray()
                gatt.writeCharacteristic(characteristic)
                delay(100)
            }

        }
    }

}
