/*
 * Runs an RFCOMM link to a Bluetooth device on an IO coroutine. connect opens the socket, then
 * starts a packet writer, an inject queue and a reset loop before it reads the socket in 1024-byte
 * chunks into dispatchData. Packets queued on commandChannel are written by one consumer, and an
 * empty array there makes it send the firmware blocks held in imageBlocks and resendBlocks.
 * Ephemeris and correction data pass through Jni.getFixData before they reach that channel.
 * disconnect closes the socket, and a failure on the link reports an error and calls it.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import com.lanlanix.device.util.LogUtil
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BluetoothDeviceConnection (private val device: BluetoothDevice) : BaseDeviceController() {

    private var socket: BluetoothSocket? = null

    init {
        mAddress = device.address
    }


    /**
     * Write and flush errors are caught, logged and reported as error 1111, so the queue consumer
     * keeps running after a failed write.
     */
    fun writeToSocket(socket: BluetoothSocket,bytes:ByteArray) {
        try {
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            reportError(1111)
        }
    }

    override fun onEphemerisReceived(data: ByteArray) {
        val listData = ArrayList<ByteArray>()
        // Splits the data into 800-byte pieces: 2000 bytes give pieces at 0..800, 800..1600 and
        // 1600..2000, the last one 400 bytes long, and empty data gives no pieces.
        for (i in data.indices step 800){
            listData.add(data.copyOfRange(i,min(i+800,data.size)) )
        }
        // Each callback result is queued with trySendBlocking, which blocks this thread while the
        // one-slot command channel is full.
        listData.forEach { Jni.getFixData(it){ sendToChannel(it)} }
    }

    override fun connect(context: Context) {
        super.connect(context)
        // While job is set, a further connect call only logs and returns, so a second socket is
        // not opened.
        if (job!=null){
            LogUtil.i("bluetooth device connect  connectJob isActive")
            return
        }
        job = CoroutineScope(Dispatchers.IO).launch (Dispatchers.IO){

            try {
                // 创建蓝牙套接字
                val socket =
                    device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                // Stored before connect(), so disconnect() closes it whichever step fails.
                this@BluetoothDeviceConnection.socket = socket

                // Blocks until the link is up or throws, and a throw is handled by the catch
                // below.
                socket.connect()
                LogUtil.i("bluetooth device connect")
                notifyConnectionState(true)

                val position = EphemerisUtil.getMyLocation(context)
                Jni.setDeviceCallback(DeviceEventHandler(this@BluetoothDeviceConnection,position))

                // Capacity 1 makes senders wait for the writer instead of piling up packets.
                val writeChannel = Channel<ByteArray>(1)
                this.launch(Dispatchers.IO) {
                    for (bytes in writeChannel) {
                        // An empty array is the signal to write the firmware blocks, then the resent packs.
                        if (bytes.isNotEmpty()) writeToSocket(socket, bytes) else writeBlocks(socket)
                    }
                }
                commandChannel = writeChannel
                val injectChannel = Channel<ByteArray>(5)
                this.launch { injectData(injectChannel)  }
                dataChannel = injectChannel

                // Keep resetting the protocol once a second until a connection is reported
                launch {
                    while (deviceInfo == null){
                        delay(1000)
                        sendProtocolReset()
                    }
                }
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (true) {
                    // Cancellation is checked between reads, while a read blocked on the socket
                    // only ends when the socket is closed.
                    ensureActive()
                    bytesRead = socket.inputStream.read(buffer)
                    if (bytesRead > 0) {
                        // Copied because the next read reuses the same buffer.
                        dispatchData(buffer.copyOf(bytesRead))
                    }
                }
            } catch (e: Exception) {
                // Any failure here reports an error and tears the connection down, unless disconnect()
                // already did: its late second pass would drop the native callback of a newer link.
                if (!isActive) return@launch
                reportError(1111)
                e.printStackTrace()
                notifyConnectionState(false)
                disconnect()
            }
        }

    }

    private var imageBlocks: Array<ByteArray>? = null
    private var resendBlocks: Array<ByteArray>? = null

    override fun offerDataBlocks(byteArray: Array<ByteArray>) {
        // Kept until the writer receives an empty-array signal and sends them.
        imageBlocks = byteArray
        super.offerDataBlocks(byteArray)
    }

    override fun onDataBlocksReceived(byteArray: Array<ByteArray>) {
        resendBlocks = byteArray
        // If the link is not set up yet, commandChannel is null and no signal is sent.
        commandChannel?.trySendBlocking(ByteArray(0))
    }

    /** Writes the image with progress from 30 to 99 (as the other links do), then any resent packs; each ends with sendCheckFW. */
    private suspend fun writeBlocks(socket: BluetoothSocket) {
        imageBlocks?.let { blocks ->
            var progress = 0
            blocks.forEachIndexed { index, block ->
                writeToSocket(socket, block)
                delay(if (index == 0) 5000L else 200L)
                // With 100 blocks, index 50 gives 50*700/100/10+30 = 65 and index 99 gives 99, so
                // progress rises from 30 toward 99 and is reported only when it grows.
                val p = index * 700 / blocks.size / 10 + 30
                if (p > progress) {
                    progress = p
                    progressListener?.onProgress(p)
                }
            }
            // Cleared before sendCheckFW, so a later signal does not send the image again.
            imageBlocks = null
            JniImp.instance.sendCheckFW()
        }
        resendBlocks?.let { blocks ->
            blocks.forEach {
                writeToSocket(socket, it)
                delay(200L)
            }
            resendBlocks = null
            JniImp.instance.sendCheckFW()
        }
    }

    override fun disconnect() {
        super.disconnect()
        LogUtil.i("bluetooth device disconnect")
        // Closing the socket makes a read pending in connect throw, which ends the read loop.
        socket?.close()
        socket = null
    }


    override val deviceType: DeviceType
        get() = DeviceType.BLUETOOTH

    override val name: String
        get() = device.name ?: ""


    fun sendToChannel(value: ByteArray){
        commandChannel?.trySendBlocking(value)
    }

    /**
     * Unlike sendToChannel, drops the packet when the one-slot channel is full instead of waiting.
     */
    fun trySendToChannel(value: ByteArray){
        commandChannel?.trySend(value)
    }

    override fun onDataReceived(byteArray: ByteArray){
        LogUtil.i("ntrip ---->>>")
        Jni.getFixData(byteArray){ trySendToChannel(it)}
    }

}
