/*
 * Writes each array from the channel to the socket, first sending any block split off by the
 * writer and reporting progress, and pauses after every write.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothSocket
import com.lanlanix.device.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.sendData(
    channel: Channel<ByteArray>,
    writer: PacketWriter,
    socket: BluetoothSocket?,
) {
    for (data in channel) {
        ensureActive()
        val blocks: Array<ByteArray>? = writer.split()
        if (blocks != null) {
            var pp = 0
            blocks.forEachIndexed { index, byteArray ->
                writer.writeToSocket(socket!!, byteArray)
                // The pause is 5 s after the first block and 200 ms after each later one.
                delay(if (index == 0) 5000L else 200L)
                // Progress starts at 30: with 10 blocks, index 5 gives 5*700/10/10+30 = 65 and
                // index 9 gives 93, so 100 is sent after the loop. Only changed values are
                // reported.
                val i = index * 700 / blocks.size / 10 + 30
                if (i != pp) {
                    pp = i
                    writer.getProgressListener()?.onProgress(i)
                }
            }
            writer.getProgressListener()?.onProgress(100)
            writer.clearPendingData()
        }
        writer.writeToSocket(socket!!, data)
        LogUtil.i("bluetooth device sendData  ${data.size}")
        delay(200L)
    }
}
