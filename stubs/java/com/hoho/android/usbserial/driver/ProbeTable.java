/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): maps USB vendor and
 * product ids to the driver class that serves them.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's addDriver, registering a driver's own device list, is absent.
 */
public class ProbeTable {
    private final Map<Long, Class<? extends UsbSerialDriver>> mProbeTable = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProbeTable.put(((long) vendorId << 16) | productId, driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProbeTable.get(((long) vendorId << 16) | productId);
    }
}
