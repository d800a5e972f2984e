/*
 * Checks the heartbeat answer of a running DiffTask. Failed calls and unreadable bodies are only
 * logged and leave the task running. Any parsed answer whose code is not 200 ends the task through
 * its onFinish.
 */
package com.lanlanix.device

import com.lanlanix.device.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Answer to the correction-service heartbeat of a running DiffTask: {"code", "msg"}. A code other than
 * 200 means the service no longer holds the task's account, so the task finishes (onFinish) and the
 * device asks for its package again. No answer leaves the task running.
 */
class HeartbeatCallback(private val task: DiffTask) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.e("heartbeat failed ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        val code = try {
            // An empty body makes JSONObject throw, which lands in the catch; a body without
            // "code" gives 0 from optInt.
            JSONObject(response.use { it.body?.string() ?: "" }).optInt("code")
        } catch (e: Exception) {
            LogUtil.e("heartbeat answer ${e.message}")
            return
        }
        // The 0 from a missing code is not 200, so that also ends the task; if onFinish is null,
        // nothing happens.
        if (code != 200) task.onFinish?.invoke()
    }
}
