package com.lanlanix.device

import com.lanlanix.device.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Answer to the correction-service heartbeat of a running DiffTask.
 */
class HeartbeatCallback(private val task: DiffTask) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.e("heartbeat failed ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { LogUtil.i("heartbeat ${task.getSortKey()} ${response.code}") }
    }
}
