/*
 * Waits one second, then asks the owner's current gatt to discover services; nothing happens if
 * gatt is null.
 */
package com.lanlanix.device

import kotlinx.coroutines.delay

class ServiceDiscoverer(private val owner: BleDevice3)  {


    suspend fun discover() {
        delay(1000L)

        owner.gatt?.discoverServices()
    }
}
