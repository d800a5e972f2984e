/*
 * Base class for a differential correction source. Given a non-empty device id, it starts a
 * background heartbeat on the IO dispatcher. Incoming correction bytes pass through onBytes, which
 * records the base station location and forwards the bytes to callback. cancel stops the heartbeat
 * and detaches callback, and compareTo orders tasks by getSortKey for AbstractDevice.attachDiff.
 */
package com.lanlanix.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

abstract class DiffTask(deviceId: String?, val listener: (Int) -> Unit):Comparable<DiffTask> {
    var job: Job? = null
    var callback: ((ByteArray) -> Unit)? = null
    var onFinish: (() -> Unit)? = null
    var stationLocation: DoubleArray? = null

    init {
        deviceId?.let {
            if(it.isNotEmpty()) {
                // heartbeat for the device once a minute while the task runs
                this.job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                    delay(60000)
                    while (true) {
                        ensureActive()
                        OkHttpClient().newCall(
                            Request.Builder()
                                .url("https://heartbeat.example/api/difference/heart")
                                .post(
                                    JSONObject().apply {
                                        put("device_sn", deviceId)
                                    }.toString().toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())
                                ).build()
                        ).enqueue(HeartbeatCallback(this@DiffTask))
                        delay(60000)
                    }
                }
            }
        }
    }

    /**
     * Clearing callback stops later onBytes calls from reaching the device, even if the subclass
     * keeps delivering data.
     */
    open fun cancel() {
        job?.cancel()
        callback = null
    }

    fun onBytes(bytes: ByteArray) {
        // A null parse result keeps the last known location, so it survives chunks that carry
        // none.
        JniImp.instance.parseStationLocation(bytes)?.let {
            this@DiffTask.stationLocation = it
        }
        callback?.invoke(bytes)
    }

    abstract fun onLine(line: String)

    fun reportRate(i: Int) {
        listener.invoke(i)
    }

    abstract fun getSortKey(): Int

    override fun compareTo(other: DiffTask) = getSortKey().compareTo(other.getSortKey())
}
