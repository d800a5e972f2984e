/*
 * Writes queued chunk lists to a GATT characteristic, one chunk per write, with a settings delay
 * after each. Before each list, any pending firmware blocks and then any resend blocks are split
 * and written first. Each batch ends with a firmware check call and is then cleared, so it is sent
 * once. Firmware writes also report progress.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel

internal suspend fun CoroutineScope.writeChunks(
    channel: Channel<List<ByteArray>>,
    bleDevice: BleDevice3,
    callback: BleGattCallback,
    characteristic: BluetoothGattCharacteristic,
    gatt: BluetoothGatt
) {
    for (chunks in channel) {
        ensureActive()
        // Reset for each list, so progress rises only within one firmware run.
        var sendProgress = 0
        bleDevice.firmwareBlocks?.let {
            it.forEachIndexed { index, data ->
                callback.splitIntoChunks(data).forEach { chunk ->
                    characteristic.value = chunk
                    gatt.writeCharacteristic(characteristic)
                    // Each chunk waits timeoutMillis before the next write is issued.
                    delay(bleDevice.settings.timeoutMillis)
                }
                // Pause after the first block has been written
                if (index == 0) {
                    delay(5000)
                }
                // Progress maps to 30..99. For example, with 10 blocks and index 5: 3500/10/10+30 =
                // 65. Integer division can repeat a value, and only rises are reported.
                val newProgress = index * 700 / it.size / 10 + 30
                if (newProgress > sendProgress) {
                    sendProgress = newProgress
                    bleDevice.progressListener?.onProgress(newProgress)
                }
            }
            // Called once every block is written; clearing firmwareBlocks afterwards keeps a later
            // list from writing them again.
            JniImp.instance.sendCheckFW()
            bleDevice.firmwareBlocks = null
        }
        bleDevice.resendBlocks?.let { buffer ->
            buffer.forEach {
                callback.splitIntoChunks(it).forEach { chunk ->
                    characteristic.value = chunk
                    gatt.writeCharacteristic(characteristic)
                    delay(bleDevice.settings.timeoutMillis)
                }
            }
            JniImp.instance.sendCheckFW()
            // Cleared for the same reason, so resend blocks go out once.
            bleDevice.resendBlocks = null
        }
        // An empty list still runs the firmware and resend steps above.
        if (chunks.isNotEmpty()) {
            chunks.forEach { chunk ->
                characteristic.value = chunk
                gatt.writeCharacteristic(characteristic)
                delay(bleDevice.settings.timeoutMillis)
            }
        }
    }
}
