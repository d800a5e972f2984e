/*
 * Turns SDK status, authentication and start results into device error codes sent to the source's
 * listener. A successful authentication starts the RTCM stream and sets the coordinate system
 * instead. Received data goes straight to the owner's onBytes.
 */
package com.lanlanix.device

import com.melvelia.sdk.core.IRtcmSDKCallback
import com.melvelia.sdk.core.RtcmSDKManager

// SDK result codes are passed on to the listener as device error codes
internal class RtcmSdkCallback(private val owner: QxwzRtkSource) : IRtcmSDKCallback {
    override fun onStatus(status: Int) {
        // Only the eight listed statuses are reported. Any other status returns early, so the
        // listener is not called.
        val errorCode =
            when (status) {
                -507 -> 1347
                -505 -> 1345
                -506 -> 1346
                -101 -> 1341
                -201 -> 1342
                -202 -> 1343
                -313 -> 1344
                -99999 -> 1348
                else -> return
            }
        owner.listener(errorCode)
    }

    override fun onAuth(
        state: Int,
        info: MutableList<com.melvelia.sdk.core.CapInfo>
    ) {
        // State 201 is the only one that starts the stream. Every other state falls through to the
        // error mapping below.
        if (state == 201) {
            // 鉴权成功 RTCM 流
            RtcmSDKManager.getInstance(owner.context).start(1)
            // CGCS2000 selects 3, and every other coordinate system selects 2.
            val coord =
                if (owner.coordinateSystem ==
                    CoordinateSystem.CGCS2000
                ) {
                    3
                } else {
                    2
                }
            RtcmSDKManager.getInstance(owner.context).setCoordSys(coord) { code ->
                notifyCoordSys(owner, code)
            }

            return
        }
        // For example, state -204 becomes 1312. Unlisted states return without notifying.
        val errorCode =
            when (state) {
                -101 -> 1311
                -204 -> 1312
                -207 -> 1313
                -208 -> 1314
                -211 -> 1315
                -212 -> 1316
                -301 -> 1317
                -302 -> 1318
                -303 -> 1319
                -304 -> 1320
                -307 -> 1321
                -308 -> 1322
                -309 -> 1323
                -310 -> 1324
                -311 -> 1325
                -401 -> 1326
                -402 -> 1327
                else -> return
            }
        owner.listener(errorCode)
    }

    override fun onStart(
        status: Int,
        code: Int
    ) {
        // Only status -203 is reported, as 1331. The code argument is not read.
        if (status == -203) {
            owner.listener(1331)
        }
    }

    override fun onData(
        type: Int,
        data: ByteArray
    ) {
        // The type argument is ignored, and every payload goes to the owner.
        owner.onBytes(data)
    }

    private companion object {
        private fun notifyCoordSys(
            owner: QxwzRtkSource,
            code: Int
        ) {
            // Code 0 and unlisted codes stay silent. Only -101 and -307 reach the listener, as
            // 1351 and 1352.
            when (code) {
                0 -> return

                -101 -> owner.listener(1351)

                -307 -> owner.listener(1352)

                else -> return
            }
        }
    }
}
