/*
 * Connects the USB serial I/O manager to UsbSerialDevice: non-null reads are dispatched, and a run
 * error reports the connection as lost, then disconnects.
 */
package com.lanlanix.device

import com.hoho.android.usbserial.util.SerialInputOutputManager

internal class SerialDataListener(private val target: UsbSerialDevice) : SerialInputOutputManager.Listener {
    override fun onNewData(data: ByteArray?) {
        if (data != null) {
            target.dispatchData(data)
        }
    }

    override fun onRunError(e: Exception) {
        e.printStackTrace()
        target.notifyConnectionState(false)
        target.disconnect()
    }
}
