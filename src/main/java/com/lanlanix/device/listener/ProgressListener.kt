/*
 * Reports progress as an Int, or an error as message text.
 */
package com.lanlanix.device.listener

interface ProgressListener {
    fun onProgress(progress: Int)
    fun onError(errMsg: String)
}
