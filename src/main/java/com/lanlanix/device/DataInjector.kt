/*
 * Drains a ByteArray channel in the calling coroutine, passing each item in order to
 * Jni.injectData until the channel closes or the coroutine is cancelled.
 */
package com.lanlanix.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel

class DataInjector(private val channel: Channel<ByteArray>) {
    suspend fun CoroutineScope.injectAll() {
        for (data in channel) {
            ensureActive()
            Jni.injectData(data)
        }
    }
}
