/*
 * Drives a receiver attached through a USB serial adapter. connect opens the driver's first port
 * at 115200 baud, 8 data bits, 1 stop bit and no parity, on an IO coroutine. It then registers the
 * Jni device callback, starts UsbReadCoroutine and a SerialInputOutputManager that feeds
 * SerialDataListener, and reports the link as connected. Any failure on that path reports 1111 and
 * tears the link down. Incoming bytes go through Jni.getFixData and its output is queued on
 * commandChannel. Block arrays are kept in cachedData and resendBlocks.
 */
package com.lanlanix.device

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.util.SerialInputOutputManager
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

/**
 * A receiver on a USB serial adapter, opened over the driver's first port. Bytes read go to the
 * codec through dataChannel; commandChannel carries what is written to the port (UsbReadCoroutine).
 */
class UsbSerialDevice(private val driver: UsbSerialDriver) : BaseDeviceController() {
    internal var cachedData: Array<ByteArray>? = null
    internal var resendBlocks: Array<ByteArray>? = null
    private var port: UsbSerialPort? = null
    private var ioManager: SerialInputOutputManager? = null

    init {
        // The USB device name doubles as the address.
        mAddress = driver.device.deviceName
    }

    override val deviceType: DeviceType
        get() = DeviceType.USB

    override val name: String
        get() = driver.device.productName ?: driver.device.deviceName

    override fun connect(context: Context) {
        super.connect(context)
        // A non-null job means a connect is already running or done; a second call stops after
        // super.connect.
        if (job != null) return
        // Without a UsbManager this returns without starting a job or reporting a state.
        val usbManager = ContextCompat.getSystemService(context, UsbManager::class.java) ?: return
        job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                // Any exception on this path, such as an adapter with no ports or a refused open,
                // goes to the catch below.
                val port = driver.ports[0]
                port.open(usbManager.openDevice(driver.device))
                port.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                // Stored only after open and setParameters succeed, so writePort never sees a
                // half-configured port.
                this@UsbSerialDevice.port = port
                Jni.setDeviceCallback(DeviceEventHandler(this@UsbSerialDevice, EphemerisUtil.getMyLocation(context)))
                UsbReadCoroutine(this@UsbSerialDevice).run(this)
                ioManager = SerialInputOutputManager(port, SerialDataListener(this@UsbSerialDevice)).also { it.start() }
                // Reported only after the reader and the I/O manager have both started.
                notifyConnectionState(true)
            } catch (e: Exception) {
                e.printStackTrace()
                reportError(1111)
                notifyConnectionState(false)
                // Closes whatever this attempt had already opened.
                disconnect()
            }
        }
    }

    override fun disconnect() {
        super.disconnect()
        // The I/O manager is stopped before its port is closed.
        ioManager?.stop()
        ioManager = null
        try {
            port?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        port = null
    }

    internal fun writePort(bytes: ByteArray) {
        try {
            // Waits up to 1000 ms; a failed write reports 1111 but leaves the port open, and with
            // no port nothing is written.
            port?.write(bytes, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
            reportError(1111)
        }
    }

    override fun onDataReceived(data: ByteArray) {
        // trySendBlocking blocks this thread while the channel is full; when commandChannel is
        // null the output is dropped.
        Jni.getFixData(data) { commandChannel?.trySendBlocking(it) }
    }

    override fun offerDataBlocks(byteArray: Array<ByteArray>) {
        // Keeps the latest blocks before the base class handles them.
        cachedData = byteArray
        super.offerDataBlocks(byteArray)
    }

    override fun onDataBlocksReceived(byteArray: Array<ByteArray>) {
        resendBlocks = byteArray
        // Stores the blocks and then queues an empty packet on commandChannel.
        commandChannel?.trySendBlocking(ByteArray(0))
    }
}
