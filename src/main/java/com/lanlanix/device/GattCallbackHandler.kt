/*
 * Drives the BLE link for a BleDevice as a chain of callbacks: a connection triggers an MTU
 * request, the MTU result starts service discovery, and successful discovery enables notifications
 * and builds the data pipeline. The pipeline is one IO job that holds the outgoing, chunk and
 * command channels and their coroutines, and it is stored on the device so that cancelling the job
 * stops all of them. Bytes notified on the config characteristic go to device.dispatchData. A
 * disconnect reports the state, disconnects the device and closes its gatt.
 */
package com.lanlanix.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GattCallbackHandler(private val device: BleDevice) : android.bluetooth.BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        // When discovery fails, neither notifications nor the pipeline are set up.
        if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
            return
        }
        val notifyCharacteristic = gatt.getService(device.config.writeCharUuid)
            ?.getCharacteristic(device.config.configCharUuid) ?: return
        gatt.setCharacteristicNotification(notifyCharacteristic, true)
        val descriptor = notifyCharacteristic.getDescriptor(device.config.notifyCharUuid)
        descriptor.value = byteArrayOf(0x03, 0x00)
        gatt.writeDescriptor(descriptor)

        // If the write characteristic is missing, the method returns after notifications are
        // already on, and no pipeline is built.
        val writeCharacteristic = gatt.getService(device.config.statusCharUuid)
            ?.getCharacteristic(device.config.serviceUuid) ?: return
        // The previous job is cancelled first, and its channels' coroutines go with it because
        // they are its children. This keeps a repeated discovery from leaving two pipelines
        // running.
        device.job?.cancel()
        device.job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            // These capacities cap what can wait in each channel: five outgoing packets, one chunk
            // list and one command.
            val outgoing = Channel<ByteArray>(5)
            launch { injectData(outgoing) }
            device.dataChannel = outgoing
            val chunkWriterChannel = Channel<List<ByteArray>>(capacity = 1)
            launch { ChunkWriter2(chunkWriterChannel, device, writeCharacteristic, gatt).run() }
            device.chunkChannel = chunkWriterChannel
            val commandRouterChannel = Channel<ByteArray>(capacity = 1)
            launch { ChannelForwarder2(commandRouterChannel, device).run() }
            // This is the channel that DeviceEventHandler.onDataReceive sends to.
            device.commandChannel = commandRouterChannel
            launch {
                // Checks first, then waits one second and sends a protocol reset, repeating until
                // DeviceEventHandler.onDeviceInfoReceive sets deviceInfo. A device whose info is
                // already known gets no reset.
                while (true) {
                    if (device.deviceInfo != null) {
                        break
                    }
                    delay(1000)
                    device.sendProtocolReset()
                }
            }
        }

    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        device.rssiListener?.onRSSIReceiver(rssi)
    }

    override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        // Only the configured characteristic is handled, and null or empty values are dropped.
        if (device.config.configCharUuid == characteristic.uuid) {
            val data = characteristic.value
            if (data != null && data.isNotEmpty()) {
                device.dispatchData(data)
            }
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        if (gatt == null) {
            return
        }
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                device.notifyConnectionState(true)
                // This starts the setup chain, since onMtuChanged is what starts service
                // discovery.
                gatt.requestMtu(256)

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // The 2M PHY is requested through device.gatt rather than the gatt parameter,
                    // and only on API 26 and above.
                    device.gatt?.setPreferredPhy(
                        BluetoothDevice.PHY_LE_2M_MASK,
                        BluetoothDevice.PHY_LE_2M_MASK,
                        /* phyOptions = */ BluetoothDevice.PHY_OPTION_NO_PREFERRED
                    )
                }
                gatt.requestConnectionPriority(android.bluetooth.BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                return
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                device.notifyConnectionState(false)
                // Listeners hear of the disconnect before the device disconnects and its gatt is
                // closed.
                device.disconnect()
                device.gatt?.close()
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        // Discovery starts whatever the status is, so a failed MTU request still leads to setup.
        gatt?.discoverServices()
    }
}
