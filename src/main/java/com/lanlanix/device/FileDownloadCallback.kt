/*
 * Saves a firmware download to file while reporting progress. It then hands the saved path and
 * extCode to JniImp.instance.update and offers the non-null blocks it returns to the device.
 * Download progress fills only the first 30 of the listener's 0–100 scale. A failed request, an
 * HTTP error status or a read error each end in onError with the same Config error string.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.util.Config
import com.lanlanix.device.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FileDownloadCallback(val listener: ProgressListener, val file: File, private val extCode: String?, private val device: BaseDeviceController) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.i("onFailure:${e.message}")
        listener.onError(Config.getProgressErrorStr(4))
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.body?.let { body ->
                val contentLength = body.contentLength()
                val out = FileOutputStream(file)
                var progress = 0
                val buffer = ByteArray(1024)
                val dataOutputStream = DataOutputStream(out)
                var readLength: Int
                var totalBytesCopied: Long = 0
                try {
                    // use closes the DataOutputStream and with it the FileOutputStream, also when
                    // a read throws.
                    dataOutputStream.use {
                        body.byteStream().use { input ->
                            while (input.read(buffer).also { rLength -> readLength = rLength } != -1) {
                                dataOutputStream.write(buffer, 0, readLength)
                                totalBytesCopied += readLength.toLong()
                                // Without a content length (-1) the download shows no progress of its own.
                                val percent = if (contentLength > 0) (100 * totalBytesCopied / contentLength).toInt() else 0
                                // Only a change in percent is reported, and the scaling makes
                                // neighbours collide: 10% and 13% both report 3, while 50% of a
                                // 2048-byte body (1024 bytes) reports 15.
                                if (progress != percent) {
                                    progress = percent
                                    listener.onProgress(progress * 3 / 10)
                                }
                                dataOutputStream.flush()
                            }
                        }
                    }
                } catch (e: IOException) {
                    // The connection dropped mid-download: OkHttp would only log an exception thrown from here.
                    onFailure(call, e)
                    return
                }
                val blocks = JniImp.instance.update(file.absolutePath, extCode!!)
                // filterNotNull drops null entries from the update result before the blocks are
                // offered.
                device.offerDataBlocks(blocks.filterNotNull().toTypedArray())
            }
        } else {
            // The body is never read on an error status, so the response is closed here.
            response.close()
            listener.onError(Config.getProgressErrorStr(4))
        }
    }
}
