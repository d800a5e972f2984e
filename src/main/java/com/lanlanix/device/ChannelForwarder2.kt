/*
 * Splits each non-empty byte array received from a channel into chunks through the device and
 * forwards the chunk list to the device's chunk channel.
 */
package com.lanlanix.device

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 将通道中的数据拆分为分包后转发到写出通道
 */
class ChannelForwarder2(
    private val channel: Channel<ByteArray>,
    private val device: BleDevice,
) {
    suspend fun run() {
        for (bytes in channel) {
            // Stops the loop with a cancellation exception once this coroutine is cancelled.
            currentCoroutineContext().ensureActive()
            if (bytes.isNotEmpty()) {
                // If chunkChannel is null the split packets are discarded.
                device.chunkChannel?.trySendBlocking(
                    device.splitIntoChunks(bytes)
                )
            }
        }
    }
}
