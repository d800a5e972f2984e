/*
 * Exposes a USB device as a single CDC ACM serial port and chooses which USB configuration that
 * port will use. The constructor scans configurations in order and records the index of the first
 * one that has both a communications-class interface and a CDC data interface. The one port it
 * creates reads configIndex when it opens. getPorts returns the live list, not a copy.
 */
package com.lanlanix.device;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.ArrayList;
import java.util.List;

public class CdcAcmMultipleConfigSerialDriver implements UsbSerialDriver {

  public final UsbDevice device;
  public final ArrayList<UsbSerialPort> ports;
  /**
   * Stays 0 when no configuration has both interface classes, so the port then opens configuration
   * 0.
   */
  public int configIndex;

  public CdcAcmMultipleConfigSerialDriver(UsbDevice usbDevice) {
    device = usbDevice;

    ports = new ArrayList<>();
    // 遍历所有配置，找到包含 CDC 接口的配置索引
    final int configurationCount = device.getConfigurationCount();
    for (int i = 0; i < configurationCount; i++) {
      UsbConfiguration config = device.getConfiguration(i);
      boolean hasCdcControl = false;
      boolean hasCdcData = false;
      final int interfaceCount = config.getInterfaceCount();
      for (int j = 0; j < interfaceCount; j++) {
        UsbInterface iface = config.getInterface(j);
        final int interfaceClass = iface.getInterfaceClass();
        if (interfaceClass == UsbConstants.USB_CLASS_COMM) {
          hasCdcControl = true;
        }
        if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
          hasCdcData = true;
        }
      }
      // Both classes must appear in the same configuration: if configuration 0 holds only the data
      // interface and configuration 1 holds both, the loop keeps going and sets configIndex to 1.
      if (hasCdcControl && hasCdcData) {
        configIndex = i;
        break;
      }
    }

    // Exactly one port is created, whichever configuration was found.
    ports.add(new CdcAcmSerialPort(this, device));
  }

  @Override
  public UsbDevice getDevice() {
    return device;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return ports;
  }
}
