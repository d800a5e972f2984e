/*
 * Runs a BleGattCallback session for a BleDevice3. On connect it requests a 256-byte MTU. On API
 * 26 and up it also requests a 2M PHY, whose outcome in onPhyUpdate starts BluetoothConnector or
 * ServiceDiscoverer; older versions discover services at once. Service discovery enables
 * notifications and starts one job whose child coroutines consume the device's channels, while
 * notifications, RSSI readings and disconnects are passed back to the device.
 */
package com.lanlanix.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class BleGattCallback(val device: BleDevice3) : BluetoothGattCallback() {

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        if (gatt == null) return
        // Only the connected and disconnected states are handled; the connecting and disconnecting
        // states fall through with nothing done.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                device.notifyConnectionState(true)
                gatt.requestMtu(256)
                // On API 26 and up, discovery is not started here: the answer to the PHY request
                // arrives in onPhyUpdate, which decides what runs next.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    device.gatt?.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK,BluetoothDevice.PHY_LE_2M_MASK,BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                } else {
                    gatt.discoverServices()
                }
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                device.notifyConnectionState(false)
                device.disconnect()
                device.gatt?.close()
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
    }

    override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyRead(gatt, txPhy, rxPhy, status)
    }

    override fun onPhyUpdate(
        gatt: BluetoothGatt?,
        txPhy: Int,
        rxPhy: Int,
        status: Int
    ) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)
        // A failed PHY update still proceeds, falling back to ServiceDiscoverer. Only the success
        // branch stores its job in device.job, where a later cancel can reach it.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                BluetoothConnector(device).connect(this)
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                ServiceDiscoverer(device).discover()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(
        gatt: BluetoothGatt?,
        status: Int
    ) {
        super.onServicesDiscovered(gatt, status)
        if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) return
        // The service is looked up by writeCharUuid and the characteristic by configCharUuid;
        // onCharacteristicChanged accepts only that same configCharUuid.
        val notifyCharacteristic =
                    gatt.getService(device.settings.writeCharUuid)
                        ?.getCharacteristic(device.settings.configCharUuid)
        if (notifyCharacteristic == null) {
            return
        }
        // 启用通知
        gatt.setCharacteristicNotification(notifyCharacteristic, true)
        // 写入CCCD
        val descriptor = notifyCharacteristic.getDescriptor(device.settings.notifyCharUuid)
        val enableNotify = byteArrayOf(0x03, 0x00)
        descriptor.value = enableNotify
        gatt.writeDescriptor(descriptor)

        val writeCharacteristic =
                    gatt.getService(device.settings.statusCharUuid)
                        ?.getCharacteristic(device.settings.serviceUuid)
        if (writeCharacteristic == null) {
            return
        }
        // Cancels any job left by onPhyUpdate or an earlier discovery, so only one set of workers
        // uses the device's channels.
        device.job?.cancel()
        device.job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            // The capacities are 5 for injected data and 1 for chunk lists and commands, so a
            // sender suspends once its consumer falls that many items behind.
            val injectChannel = Channel<ByteArray>(5)
            launch {
                DataInjector(injectChannel).run { injectAll() }
            }
            // Each channel is published on the device right after its consumer is launched. The
            // consumers are children of this job, so device.job?.cancel() ends them all.
            device.dataChannel = injectChannel
            val chunkChannel = Channel<List<ByteArray>>(1)
            launch {
                writeChunks(
                    chunkChannel,
                    device,
                    this@BleGattCallback,
                    writeCharacteristic,
                    gatt
                )
            }
            device.listChannel = chunkChannel
            val commandRouterChannel = Channel<ByteArray>(1)
            launch {
                forwardChannel(
                    commandRouterChannel,
                    device,
                    this@BleGattCallback
                )
            }
            device.commandChannel = commandRouterChannel
            launch {
                pollUntilReady(device)
            }
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        // Only notifications from the configCharUuid characteristic are passed on, and null or
        // empty values are dropped.
        if (device.settings.configCharUuid != characteristic.uuid) return
        if (characteristic.value != null && characteristic.value.isNotEmpty()) {
            device.dispatchData(characteristic.value)
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        // The reading is forwarded whatever the status. RssiPoller's readRemoteRssi call is what
        // leads here.
        device.rssiListener?.onRSSIReceiver(rssi)
    }

    /**
     * Cuts source into consecutive copies of at most profileVersion bytes, keeping their order.
     * For example, 10 bytes with profileVersion 4 give pieces of 4, 4 and 2, and an empty array
     * gives an empty list.
     */
    internal fun splitIntoChunks(source: ByteArray): ArrayList<ByteArray> {
        val res = ArrayList<ByteArray>()
        var currentIndex = 0
        while (currentIndex < source.size) {
            val nextIndex = currentIndex + minOf(source.size - currentIndex, device.settings.profileVersion)
            res.add(source.copyOfRange(currentIndex, nextIndex))
            currentIndex = nextIndex
        }
        return res
    }
}
