/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): a driver for one
 * kind of USB serial adapter, over android.hardware.usb.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
