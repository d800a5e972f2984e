/*
 * Consumes chunk lists from a channel and writes each chunk to a GATT characteristic, pausing for
 * the configured timeout after every write. Before each list, any firmware or resend blocks
 * pending on the device are written first, followed by a firmware check request, and are then
 * cleared.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * 将通道中的数据分包写入蓝牙特征
 */
class ChunkWriter2(
    private val channel: Channel<List<ByteArray>>,
    private val owner: BleDevice,
    private val dataCharacteristic: BluetoothGattCharacteristic,
    private val bluetoothGatt: BluetoothGatt,
) {
    suspend fun run() {

        for (item in channel) {
            currentCoroutineContext().ensureActive()

            // Pending blocks are flushed only when a new item arrives on the channel.
            val firmwareBlocks = owner.firmwareBlocks
            if (firmwareBlocks != null) {
                writeFirmwareBlocks(firmwareBlocks)
                JniImp.instance.sendCheckFW()
                owner.firmwareBlocks = null
            }

            val resendBlocks = owner.resendBlocks
            if (resendBlocks != null) {
                for (block in resendBlocks) {
                    for (chunk in owner.splitIntoChunks(block)) {
                        writePacket(chunk)
                    }
                }
                JniImp.instance.sendCheckFW()
                owner.resendBlocks = null
            }

            for (packet in item) {
                writePacket(packet)
            }
        }
    }

    private suspend fun writeFirmwareBlocks(blocks: Array<ByteArray>) {
        var index = 0
        var lastProgress = 0
        for (block in blocks) {
            val packets = owner.splitIntoChunks(block)
            for (packet in packets) {
                writePacket(packet)
            }
            // 第一包写完后等待设备处理
            if (index == 0) {
                delay(5000L)
            }
            // Integer math keeps progress between 30 and 99: with 10 blocks, index 5 gives
            // 3500/10/10+30 = 65, and index 0 gives 30.
            val p = index * 700 / blocks.size / 10 + 30
            // Reports only increases, so repeated values are skipped; the first block reports 30.
            if (lastProgress < p) {
                lastProgress = p
                owner.progressListener?.onProgress(p)
            }
            index++
        }
    }

    private suspend fun writePacket(packet: ByteArray) {
        dataCharacteristic.value = packet
        bluetoothGatt.writeCharacteristic(dataCharacteristic)
        // Waits for the configured timeout before the next write, since writeCharacteristic only
        // starts an asynchronous write.
        delay(owner.config.getTimeoutMillis())
    }
}
