/*
 * Turns the device's list of missing pack indices into a resend: each index selects a block from
 * pendingData, and an empty list reports progress 100. Nothing happens while pendingData is null.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.PackListener

class PackCallbackAdapter(private val device: BaseDeviceController) : PackListener {
    override fun onPackCallback(packIndex: IntArray) {
        device.pendingData?.let { blocks ->
            if (packIndex.size > 0) {
                val resendBlocks = ArrayList<ByteArray>()
                packIndex.forEach {
                    // getOrNull skips indices outside pendingData, so [0, 7] with five blocks
                    // resends only block 0.
                    blocks.getOrNull(it)?.let { block ->
                        resendBlocks.add(block)
                    }
                }
                device.onDataBlocksReceived(resendBlocks.toTypedArray())
            } else {
                device.progressListener?.onProgress(100)
            }
        }
    }
}
