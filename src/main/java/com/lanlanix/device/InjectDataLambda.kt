/*
 * Hands each array from the channel to Jni.injectData until the channel closes or the scope is
 * cancelled.
 */
package com.lanlanix.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.injectData(channel: Channel<ByteArray>) {
    for (data in channel) {
        ensureActive()
        Jni.injectData(data)
    }
}
