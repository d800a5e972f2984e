/*
 * Supplies fixed UUIDs and numbers for a BLE serial profile through the BleUuidSource getters.
 * Each getter parses its UUID on every call, except the two that return the shared service value.
 */
package com.lanlanix.device

import java.util.UUID

/**
 * BLE serial profile of devices that no name prefix picks: the common UART service (notify on TX,
 * write on RX), laid out on the same getters as DefaultBleConfig.
 */
class GenericBleConfig : BleUuidSource {
    /**
     * Parsed once and returned by both getWriteCharUuid and getStatusCharUuid.
     */
    private val service = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

    override fun getServiceUuid(): UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")

    override fun getWriteCharUuid(): UUID = service

    override fun getNotifyCharUuid(): UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    override fun getConfigCharUuid(): UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    override fun getStatusCharUuid(): UUID = service

    override fun getTimeoutMillis(): Long = 20L

    override fun getProfileVersion(): Int = 20
}
