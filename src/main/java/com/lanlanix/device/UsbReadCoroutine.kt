package com.lanlanix.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class UsbReadCoroutine(private val firmware: UsbSerialDevice){

    suspend fun run(scope:CoroutineScope){
        val column = Channel<ByteArray>(5)
        scope.launch {
            for (bytes in column) {
                ensureActive()
                Jni.injectData(bytes)
            }
        }
        firmware.dataChannel = column

        scope.launch {
            delay(500)
            firmware.sendProtocolReset()
        }

        // An empty array is a signal to write cachedData, then pendingData2, instead of data.
        val column2 = Channel<ByteArray>(Channel.BUFFERED)
        scope.launch {
            for (le in column2) {
                ensureActive()
                if (le.isNotEmpty()) {
                    firmware.writePort(le)
                } else {
                    firmware.cachedData?.let { byteArray ->
                        val total = byteArray.size
                        var lastProgress = 0
                        byteArray.indices.forEach {
                            firmware.writePort(byteArray[it])
                            // After the first element there is a 5-second pause, then 80 ms
                            // between the rest.
                            if (it == 0) delay(5000) else delay(80)
                            // Progress runs from 30 up to 99, e.g. total 100 and index 50 gives
                            // 350 / 10 + 30 = 65.
                            val progress = (it * 700 / total) / 10 + 30
                            // Reported only when it rises, so each value is sent once.
                            if (lastProgress < progress) {
                                lastProgress = progress
                                firmware.progressListener?.onProgress(progress)
                            }
                        }
                        delay(1000)
                        JniImp.instance.sendCheckFW()
                        // Cleared so a later empty signal does not resend it.
                        firmware.cachedData = null
                    }
                    firmware.pendingData2?.let {  byteArray ->
                        byteArray.indices.forEach {
                            firmware.writePort(byteArray[it])
                            delay(80)
                        }
                        firmware.pendingData2 = null
                        JniImp.instance.sendCheckFW()
                    }

                }

            }
        }
        firmware.commandChannel = column2
    }


}
