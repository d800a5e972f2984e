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
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                device.notifyConnectionState(true)
                gatt.requestMtu(256)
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
        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                BluetoothConnector(device)
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                ServiceDiscoverer(device)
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
        val char1 =
                    gatt.getService(device.settings.b())
                        .getCharacteristic(device.settings.e())
        if (char1 == null) {
            return
        }
        // 启用通知
        gatt.setCharacteristicNotification(char1, true)
        // 写入CCCD
        val descriptor = char1.getDescriptor(device.settings.d())
        val enableNotify = byteArrayOf(0x03, 0x00)
        descriptor.value = enableNotify
        gatt.writeDescriptor(descriptor)

        val char3 =
                    gatt.getService(device.settings.f())
                        .getCharacteristic(device.settings.a())
        if (char3 == null) {
            return
        }
        device.job?.cancel()
        device.job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            val bleBytesChannel = Channel<ByteArray>(5)
            launch {
                DataInjector(bleBytesChannel)
            }
            device.dataChannel = bleBytesChannel
            val bleBytesChannel2 = Channel<ByteArray>(1)
            launch {
                ChunkWriter(
                    bleBytesChannel2,
                    device,
                    this@BleGattCallback,
                    char3,
                    gatt
                )
            }
            device.listChannel = bleBytesChannel2
            val newChannel = Channel<ByteArray>(1)
            launch {
                ChannelForwarder(
                    newChannel,
                    device,
                    this@BleGattCallback
                )
            }
            device.commandChannel = newChannel
            launch {
                ReadyPoller2(device)
            }
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        if (device.settings.e() != characteristic.uuid) return
        if (characteristic.value != null && characteristic.value.isNotEmpty()) {
            device.offerData(characteristic.value)
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        device.rssiListener?.onRSSIReceiver(rssi)
    }

    private fun splitIntoChunks(source: ByteArray): ArrayList<ByteArray> {
        val res = ArrayList<ByteArray>()
        var currentIndex = 0
        while (currentIndex < source.size) {
            val nextIndex = currentIndex + minOf(source.size - currentIndex, device.settings.c())
            res.add(source.copyOfRange(currentIndex, nextIndex))
            currentIndex = nextIndex
        }
        return res
    }
}
