/*
 * Handles the GATT events of a BleDevice2 connection. On connect it starts service discovery and
 * runs a DeviceInfoTask on the main thread; on disconnect it closes and clears the device's gatt.
 * Once services are found, it enables notifications on ffe4. If the ffe9 write characteristic
 * exists, it also starts ConnectionSetup on an IO coroutine stored in device.job. Notification
 * bytes then arrive in onCharacteristicChanged and are forwarded as text to the parser through
 * device.readChannel.
 */
package com.lanlanix.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.text.TextUtils
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.WLocation
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.trySendBlocking

internal class GattCallback(private val device: BleDevice2) : BluetoothGattCallback() {

    /**
     * Single WLocation handed to every parseLocation call and read back when the parser logs the
     * fix status.
     */
    val location = WLocation("lanlanix")

    /**
     * Standard client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it switches notifications on at the peripheral.
     */
    private val descriptorUuid: String = "00002902-0000-1000-8000-00805f9b34fb"

    private val serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb"

    private val notifyCharacteristicUuid = "0000ffe4-0000-1000-8000-00805f9b34fb"

    private  val writeServiceUuid = "0000ffe5-0000-1000-8000-00805f9b34fb"
    private val writeCharacteristicUuid = "0000ffe9-0000-1000-8000-00805f9b34fb"

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)

        when (characteristic.uuid.toString()) {
            notifyCharacteristicUuid -> {
                val value = characteristic.value
                // Absent or empty payloads are ignored, so they neither count toward the rate nor
                // reach the parser.
                if (value == null || value.isEmpty()) return
                val data = String(value, StandardCharsets.UTF_8)
                if (!TextUtils.isEmpty(data)) {
                    // The rate is fed the raw byte count, not the length of the decoded text.
                    device.updateRate(value.size)
                    // readChannel is null until ConnectionSetup runs, so earlier notifications are
                    // dropped. Once it is set, a full channel (capacity 5) blocks this callback
                    // thread until the parser catches up.
                    device.readChannel?.trySendBlocking(data)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        if (gatt == null) return
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // The discovery result arrives later in onServicesDiscovered, which starts the
                // data pipeline.
                gatt.discoverServices()
                device.notifyConnectionState(true)
                val deviceInfo = DeviceInfo(
                    "WHand", device.name, "Lite RTK",
                    "Lite RTK", device.name, "", ""
                )
                device.deviceInfo = deviceInfo
                // DeviceInfoTask runs in a fresh main-thread scope that is not tied to device.job.
                CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
                    DeviceInfoTask(device, deviceInfo).run(this)
                }

            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                device.notifyConnectionState(false)
                device.gatt?.close()
                device.gatt = null
                device.disconnect()
            }
        }

    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        // If discovery fails, no notifications are enabled and no pipeline starts.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //服务发现成功
            val gattService = gatt!!.getService(UUID.fromString(serviceUuid))
            // Notifications come from service ffe0 and writes go to ffe9 under a separate service
            // ffe5. If either service or characteristic is missing, no pipeline starts.
            val notifyCharacteristic =
                gattService?.getCharacteristic(UUID.fromString(notifyCharacteristicUuid))
            notifyCharacteristic?.let { characteristic ->
                gatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid))
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)

                val writeService = gatt.getService(UUID.fromString(writeServiceUuid))

                writeService?.getCharacteristic(UUID.fromString(writeCharacteristicUuid))?.let {

                    // The job is stored on the device; the parser and writer are launched as
                    // children of this coroutine, so cancelling it stops both.
                    device?.job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                        ConnectionSetup(device = device,
                            callback = this@GattCallback,
                            characteristic = it,
                            gatt = gatt).run(this)
                    }
                }
            }

        }
    }
}
