/*
 * Takes each non-empty byte array from the channel, splits it into chunks through the callback,
 * and passes the chunk list to the device's list channel.
 */
package com.lanlanix.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

internal suspend fun CoroutineScope.forwardChannel(
    channel: Channel<ByteArray>,
    bleDevice: BleDevice3,
    callback: BleGattCallback
) {
    for (data in channel) {
        ensureActive()
        if (data.isNotEmpty()) {
            // trySendBlocking blocks until the list channel accepts; a null list channel skips the
            // data.
            bleDevice.listChannel?.trySendBlocking(callback.splitIntoChunks(data))
        }
    }
}
