/*
 * Connects a UsbSerialDevice's queues to coroutines in the given scope: one passes dataChannel
 * contents to Jni.injectData, one sends a protocol reset after 500 ms, and one writes
 * commandChannel contents with writePort. On the command queue an empty array means to send
 * cachedData, then resendBlocks, and each batch ends with sendCheckFW. run returns right after
 * launching, and the coroutines keep running until the scope is cancelled or a channel is closed.
 */
package com.lanlanix.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class UsbReadCoroutine(private val device: UsbSerialDevice){

    suspend fun run(scope:CoroutineScope){
        // Capacity 5: a sender suspends once five arrays are waiting to be injected.
        val dataChannel = Channel<ByteArray>(5)
        scope.launch {
            for (bytes in dataChannel) {
                ensureActive()
                Jni.injectData(bytes)
            }
        }
        device.dataChannel = dataChannel

        scope.launch {
            delay(500)
            device.sendProtocolReset()
        }

        // An empty array is a signal to write cachedData, then resendBlocks, instead of data.
        val commandChannel = Channel<ByteArray>(Channel.BUFFERED)
        // One consumer handles commands in order, so firmware blocks are never interleaved with
        // other writes.
        scope.launch {
            for (command in commandChannel) {
                ensureActive()
                if (command.isNotEmpty()) {
                    device.writePort(command)
                } else {
                    device.cachedData?.let { blocks ->
                        val total = blocks.size
                        var lastProgress = 0
                        blocks.indices.forEach {
                            device.writePort(blocks[it])
                            if (it == 0) delay(5000) else delay(80)
                            // With a total of 50 blocks, it = 25 gives 25*700/50 = 350, /10 = 35,
                            // +30 = 65, and the last block, it = 49, gives 98.
                            val progress = (it * 700 / total) / 10 + 30
                            if (lastProgress < progress) {
                                lastProgress = progress
                                device.progressListener?.onProgress(progress)
                            }
                        }
                        delay(1000)
                        JniImp.instance.sendCheckFW()
                        // Cleared only after the one-second pause and the check request.
                        device.cachedData = null
                    }
                    device.resendBlocks?.let {  blocks ->
                        blocks.indices.forEach {
                            device.writePort(blocks[it])
                            delay(80)
                        }
                        device.resendBlocks = null
                        JniImp.instance.sendCheckFW()
                    }

                }

            }
        }
        // Assigned after the consumer is launched, so commands queued here are always drained.
        device.commandChannel = commandChannel
    }


}
