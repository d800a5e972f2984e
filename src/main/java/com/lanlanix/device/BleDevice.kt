/*
 * Drives a device over LE GATT. connect opens the link and gives Jni a DeviceEventHandler. Decoded
 * incoming data goes onto chunkChannel. Firmware blocks are staged in firmwareBlocks or
 * resendBlocks, and then an empty list is pushed on that same channel.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.lanlanix.device.listener.RSSIListener
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

class BleDevice(private val device: BluetoothDevice, val config: BleUuidSource) : BaseDeviceController() {

    init {
        mAddress = device.address
    }

    override val deviceType: DeviceType
        get() = DeviceType.BLE

    override val name: String
        get() = device.name ?: ""

    internal var gatt: BluetoothGatt? = null
    internal var firmwareBlocks: Array<ByteArray>? = null
    internal var resendBlocks: Array<ByteArray>? = null
    internal var chunkChannel: Channel<List<ByteArray>>? = null
    private val gattCallback = GattCallbackHandler(this)

    /**
     * Splits bytes into consecutive chunks of at most config.getProfileVersion() bytes.
     */
    internal fun splitIntoChunks(bytes: ByteArray): ArrayList<ByteArray> {
        val chunks = ArrayList<ByteArray>()
        var start = 0
        while (start < bytes.size) {
            // With 500 bytes and a limit of 210, the chunks are 210, 210 and 80 bytes; an empty
            // array gives an empty list.
            val end = (bytes.size - start).coerceAtMost(config.getProfileVersion()) + start
            chunks.add(bytes.copyOfRange(start, end))
            start = end
        }
        return chunks
    }

    override fun connect(context: Context) {
        super.connect(context)
        // autoConnect is false, so this makes a single direct attempt, and TRANSPORT_LE forces the
        // LE transport on dual-mode devices.
        gatt = device.connectGatt(context.applicationContext, false, gattCallback,BluetoothDevice.TRANSPORT_LE)
        val lastKnownLocation = EphemerisUtil.getMyLocation(context)
        Jni.setDeviceCallback(
            DeviceEventHandler(
                this,
                lastKnownLocation
            )
        )
    }

    override fun disconnect() {
        super.disconnect()
        gatt?.let {
            it.disconnect()
            it.close()
        }
    }

    var rssiListener: RSSIListener? = null
    var rssiJob: Job? = null

    override fun getRssi(rssiListener: RSSIListener) {
        // Cancels any earlier read and drops its listener first, so only the newest listener is
        // kept.
        removeRssiListener()
        this.rssiListener = rssiListener
        rssiJob = CoroutineScope(Dispatchers.IO).launch {
            gatt?.readRemoteRssi()
        }
    }

    override fun removeRssiListener() {
        rssiListener = null
        rssiJob?.cancel()
    }

    override fun onDataReceived(byteArray: ByteArray) {
        Jni.getFixDataList(byteArray) {
            // trySend never suspends; a list is dropped if the channel cannot take it, and nothing
            // is sent while chunkChannel is null.
            chunkChannel?.trySend(it)
        }
    }

    override fun offerDataBlocks(byteArray: Array<ByteArray>) {
        firmwareBlocks = byteArray
        super.offerDataBlocks(byteArray)
        // trySendBlocking blocks the calling thread until the channel accepts the empty list; the
        // blocks travel in the field set above, so that assignment must come first.
        chunkChannel?.trySendBlocking(listOf())
    }

    override fun onDataBlocksReceived(byteArray: Array<ByteArray>) {
        resendBlocks = byteArray
        chunkChannel?.trySendBlocking(listOf())
    }
}
