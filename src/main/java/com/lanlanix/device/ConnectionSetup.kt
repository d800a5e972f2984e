/*
 * Launches the parser and writer coroutines of a connected session in the given scope, and hands
 * their channels to the device as readChannel and sendChannel.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

internal class ConnectionSetup(
    private val device: BleDevice2,
    private val callback: GattCallback,
    private val characteristic: BluetoothGattCharacteristic,
    private val gatt: BluetoothGatt,
) {
    fun run(scope: CoroutineScope) {
        //读取数据
        val readChannel = Channel<String>(capacity = 5)

        scope.launch { LocationParser(readChannel, device, callback).run(this) }

        device.readChannel = readChannel

        // With capacity 1, a sender suspends once one command is already waiting behind the
        // writer.
        val writeChannel = Channel<String>(capacity = 1)

        scope.launch { CommandWriter(writeChannel, device, characteristic, gatt).run(this) }

        device.sendChannel = writeChannel

    }
}
