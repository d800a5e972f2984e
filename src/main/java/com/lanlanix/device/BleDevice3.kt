/*
 * Controls one Bluetooth device. connect opens an LE GATT link and registers a native event
 * handler built with a location read at connect time. Decoded ephemeris and incoming data go to
 * listChannel as lists (GATT link) or, when listChannel is unset, to commandChannel as single
 * arrays (L2CAP link). Firmware and resend block arrays are cached in fields, and the channels get
 * empty values as signals. getRssi replaces any running RSSI poller with a new coroutine on the IO
 * dispatcher.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.lanlanix.device.listener.RSSIListener
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import com.lanlanix.device.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

class BleDevice3(val device: BluetoothDevice, config: BleUuidSource) : BaseDeviceController() {

    //配置
    val settings: BleUuidSource = config

    init {
        // mAddress is a base-class field; setting it here makes the address available before
        // connect is called.
        mAddress = device.address
    }

    override val deviceType: DeviceType
        get() = DeviceType.BLE

    override val name: String
        get() = device.name ?: ""

    internal var gatt: BluetoothGatt? = null

    private val gattCallback = BleGattCallback(this)

    private var socket: BluetoothSocket? = null

    internal var listChannel: Channel<List<ByteArray>>? = null

    //缓存
    internal var firmwareBlocks: Array<ByteArray>? = null
    internal var resendBlocks: Array<ByteArray>? = null


    override fun connect(context: Context) {
        super.connect(context)
        // job belongs to the base class; if it is non-null after super.connect, no second GATT
        // connection is opened and no handler is registered.
        if (job != null) {
            LogUtil.i("bluetooth device connect  connectJob isActive")
            return
        }
        //连接设备
        gatt = device.connectGatt(context.applicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // The location is read once, at connect time, and stays fixed in the native event handler
        // until the next connect.
        val location = EphemerisUtil.getMyLocation(context)
        Jni.setDeviceCallback(DeviceEventHandler(this, location))
    }


    override fun disconnect() {
        super.disconnect()
        LogUtil.i("bluetooth device disconnect")
        // Closing both the socket and the GATT client ends whichever link was in use.
        socket?.close()
        socket = null
        gatt?.disconnect()
        gatt?.close()
    }


    internal var rssiListener: RSSIListener? = null
    private var rssiJob: Job? = null
    override fun getRssi(rssiListener: RSSIListener) {
        // Cancelling first keeps one poller at a time, and the old listener stops getting
        // readings.
        removeRssiListener()
        this.rssiListener = rssiListener
        // Each call makes a new scope; the job handle is the only way to stop it, through
        // removeRssiListener.
        rssiJob = CoroutineScope(Dispatchers.IO).launch {
            RssiPoller(this@BleDevice3).readRssi()
        }
    }

    override fun removeRssiListener() {
        rssiListener = null
        rssiJob?.cancel()
    }


    /**
     * Write errors are not rethrown; they are printed and passed to reportError with a fixed code.
     */
    internal fun writeToSocket(socket: BluetoothSocket, byteArray: ByteArray) {
        try {
            socket.outputStream.write(byteArray)
            socket.outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            reportError(1111)
        }
    }


    override fun onEphemerisReceived(data: ByteArray) {
        // With a list channel set, decoded output goes there as lists; otherwise each array goes
        // to commandChannel, which writes to the L2CAP socket.
        if (listChannel == null) {
            // trySendBlocking blocks the native callback thread until the channel accepts the
            // value.
            Jni.getFixData(data) { byteArray ->
                commandChannel?.trySendBlocking(byteArray)
            }
        } else {
            Jni.getFixDataList(data) {
                listChannel?.trySendBlocking(it)
            }
        }
    }

    fun setSocket(socket: BluetoothSocket?) {
        this.socket = socket
    }

    fun assignChannel(channel: Channel<ByteArray>) {
        dataChannel = channel
    }

    fun setListChannel(channel: Channel<List<ByteArray>>) {
        listChannel = channel
    }

    /**
     * Despite its name, this sets commandChannel, the channel that the single-array paths above
     * send to.
     */
    fun setDataChannel(channel: Channel<ByteArray>) {
        commandChannel = channel
    }


    /**
     * Unlike onEphemerisReceived, this uses trySend, which never blocks: if a channel's buffer is
     * full, the value is dropped.
     */
    override fun onDataReceived(byteArray: ByteArray) {
        if (listChannel == null) {
            Jni.getFixData(byteArray) { fixData ->
                commandChannel?.trySend(fixData)
            }
        } else {
            Jni.getFixDataList(byteArray) {
                listChannel?.trySend(it)
            }
        }
    }

    /**
     * The blocks are kept in resendBlocks; the channels only get an empty list or array as a signal
     * (listChannel on the GATT link, commandChannel on the L2CAP link).
     */
    override fun onDataBlocksReceived(byteArray: Array<ByteArray>) {
        resendBlocks = byteArray
        listChannel?.trySendBlocking(listOf())
        commandChannel?.trySendBlocking(ByteArray(0))
    }

    /**
     * Kept in firmwareBlocks before super handles the blocks; the same empty-list signal follows.
     */
    override fun offerDataBlocks(byteArray: Array<ByteArray>) {
        firmwareBlocks = byteArray
        // The blocks are cached before super runs, and the empty-list signal is sent only after
        // super returns.
        super.offerDataBlocks(byteArray)
        listChannel?.trySendBlocking(listOf())
    }

}
