package com.lanlanix.device

import com.lanlanix.device.listener.PackListener

class PackCallbackAdapter(private val device: BaseDeviceController) : PackListener {
    override fun onPackCallback(packIndex: IntArray) {
        device.pendingData?.let { blocks ->
            val i = packIndex.size
            if (i > 0) {
                val pendingData = ArrayList<ByteArray>()
                packIndex.forEach {
                    blocks.getOrNull(it)?.let { block ->
                        pendingData.add(block)
                    }
                }
                device.onDataBlocksReceived(pendingData.toTypedArray())
            } else {
                device.progressListener?.onProgress(100)
            }
        }
    }
}
