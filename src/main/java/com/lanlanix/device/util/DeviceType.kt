/*
 * Link kinds of a device; UsbSerialDevice reports USB.
 */
package com.lanlanix.device.util

enum class DeviceType {
    BLE, BLUETOOTH, PHONE, USB
}
