/*
 * Supplies the BLE service and characteristic UUIDs, a profile version number and a timeout in
 * milliseconds.
 */
package com.lanlanix.device;

import java.util.UUID;

public interface BleUuidSource {
    UUID getServiceUuid();
    UUID getWriteCharUuid();
    int getProfileVersion();
    UUID getNotifyCharUuid();
    UUID getStatusCharUuid();
    UUID getConfigCharUuid();
    long getTimeoutMillis();
}
