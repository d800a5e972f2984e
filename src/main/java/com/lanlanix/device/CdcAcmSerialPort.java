/*
 * Drives a CDC ACM serial port on the configuration chosen by CdcAcmMultipleConfigSerialDriver,
 * built on the usb-serial-for-android CommonUsbSerialPort. openInt finds and claims that
 * configuration's control and data interfaces and records its bulk endpoints. Line settings,
 * DTR/RTS and break are then sent as CDC class control requests through sendControlRequest on the
 * open connection. DTR and RTS are cached in fields, so each line-state request carries both bits,
 * and the getters report the cached values instead of asking the device.
 */
package com.lanlanix.device;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.hoho.android.usbserial.driver.CommonUsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.EnumSet;

public final class CdcAcmSerialPort
      extends CommonUsbSerialPort {
  public final CdcAcmMultipleConfigSerialDriver driver;
  /**
   * Last requested RTS and DTR levels, written by setRTS and setDTR; both start low.
   */
  public boolean rts = false;
  public boolean dtr = false;
  public UsbInterface dataInterface;
  public UsbInterface controlInterface;

  public CdcAcmSerialPort(CdcAcmMultipleConfigSerialDriver driver,
        UsbDevice device) {
    // Port number 0, matching the single port the driver creates.
    super(device, 0);
    this.driver = driver;
  }

  @Override
  public final void openInt()
        throws IOException {

    // Use the configuration that holds both CDC interfaces
    UsbConfiguration cfg = mDevice.getConfiguration(driver.configIndex);

    // If several interfaces share a class, each later one overwrites the earlier one, so the last
    // match is used.
    final int interfaceCount = cfg.getInterfaceCount();
    for (int i = 0; i < interfaceCount; ++i) {
      UsbInterface iface = cfg.getInterface(i);
      switch (iface.getInterfaceClass()) {
        case UsbConstants.USB_CLASS_COMM:
          controlInterface = iface;
          break;
        case UsbConstants.USB_CLASS_CDC_DATA:
          dataInterface = iface;
          break;
      }
    }

    // Checked before setConfiguration, so a configuration without a control interface is never
    // activated.
    if (controlInterface == null) {
      throw new IOException("No control interface");
    }

    mConnection.setConfiguration(cfg);

    // Passing true forces the claim, detaching any kernel driver bound to the interface.
    if (!mConnection.claimInterface(controlInterface, true)) {
      throw new IOException("Could not claim control interface");
    }
    // Only the control interface's first endpoint is checked. It must be an interrupt IN endpoint,
    // the CDC notification endpoint, or opening fails.
    UsbEndpoint endpoint = controlInterface.getEndpoint(0);
    if ((endpoint.getDirection() != UsbConstants.USB_DIR_IN) ||
          (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)) {
      throw new IOException("Invalid control endpoint");
    }

    if (dataInterface == null) {
      throw new IOException("No data interface");
    }
    if (!mConnection.claimInterface(dataInterface, true)) {
      throw new IOException("Could not claim data interface");
    }
    // The last bulk IN endpoint becomes the read endpoint and the last bulk OUT endpoint becomes
    // the write endpoint. Endpoints of other types are skipped.
    for (int i = 0; i < dataInterface.getEndpointCount(); ++i) {
      endpoint = dataInterface.getEndpoint(i);
      if ((endpoint.getDirection() == UsbConstants.USB_DIR_IN) &&
            (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
        mReadEndpoint = endpoint;
      }
      if ((endpoint.getDirection() == UsbConstants.USB_DIR_OUT) &&
            (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
        mWriteEndpoint = endpoint;
      }
    }
  }

  @Override
  public final void closeInt() {
    // Any exception from releasing is swallowed so that closing does not throw, for instance when
    // openInt stopped before both interfaces were found.
    try {
      mConnection.releaseInterface(controlInterface);
      mConnection.releaseInterface(dataInterface);
    } catch (Exception ignored) {
    }
  }

  @Override
  public final UsbSerialDriver getDriver() {
    return driver;
  }

  // Class request, host to device, interface recipient
  private static final int USB_REQ_TYPE_CLASS = 0x21;

  /**
   * CDC class request codes that sendControlRequest passes as bRequest.
   */
  protected static final int SET_LINE_CODING = 0x20;
  protected static final int SET_CONTROL_LINE_STATE = 0x22;
  protected static final int SEND_BREAK = 0x23;

  @Override
  public final void setParameters(int baudRate, int dataBits, int stopBits, int parity)
        throws
        IOException {
    // All checks run before any transfer, so a bad argument throws IllegalArgumentException and
    // leaves the device's line coding unchanged.
    if (baudRate <= 0) {
      throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
    }

    if ((dataBits < UsbSerialPort.DATABITS_5) || (dataBits > UsbSerialPort.DATABITS_8)) {
      throw new IllegalArgumentException("Invalid data bits: " + dataBits);
    }

    // Stop bits map to the CDC bCharFormat codes 0, 1 and 2 for 1, 1.5 and 2 bits.
    byte stopBitsByte;
    switch (stopBits) {
      case UsbSerialPort.STOPBITS_1:
        stopBitsByte = 0;
        break;
      case UsbSerialPort.STOPBITS_1_5:
        stopBitsByte = 1;
        break;
      case UsbSerialPort.STOPBITS_2:
        stopBitsByte = 2;
        break;
      default:
        throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
    }

    byte parityByte;
    switch (parity) {
      case UsbSerialPort.PARITY_NONE:
        parityByte = 0;
        break;
      case UsbSerialPort.PARITY_ODD:
        parityByte = 1;
        break;
      case UsbSerialPort.PARITY_EVEN:
        parityByte = 2;
        break;
      case UsbSerialPort.PARITY_MARK:
        parityByte = 3;
        break;
      case UsbSerialPort.PARITY_SPACE:
        parityByte = 4;
        break;
      default:
        throw new IllegalArgumentException("Invalid parity: " + parity);
    }

    // Seven-byte line coding: the baud rate little-endian in four bytes, then stop bits, parity
    // and data bits. For 9600 baud 8N1 this is 80 25 00 00 00 00 08.
    byte[] msg = {
          (byte) (baudRate & 0xff),
          (byte) ((baudRate >> 8) & 0xff),
          (byte) ((baudRate >> 16) & 0xff),
          (byte) ((baudRate >> 24) & 0xff),
          stopBitsByte,
          parityByte,
          (byte) dataBits};
    sendControlRequest(SET_LINE_CODING, 0, msg);
  }

  @Override
  public final boolean getDTR() {
    return dtr;
  }

  /**
   * Set Data Terminal Ready
   */
  @Override
  public final void setDTR(boolean value)
        throws IOException {
    // The field is updated before the transfer, so it keeps the new value even if the request
    // throws. Both bits are sent together, DTR in bit 0 and RTS in bit 1: DTR on with RTS off
    // gives 1, and both on gives 3.
    dtr = value;
    sendControlRequest(SET_CONTROL_LINE_STATE, (dtr ? 0x1 : 0x0) | (rts ? 0x2 : 0x0), null);
  }

  @Override
  public final boolean getRTS() {
    return rts;
  }

  @Override
  public final void setRTS(boolean value)
        throws IOException {
    rts = value;
    // Uses the same encoding as setDTR, so the current DTR level is sent again unchanged.
    sendControlRequest(SET_CONTROL_LINE_STATE, (dtr ? 0x1 : 0x0) | (rts ? 0x2 : 0x0), null);
  }

  @Override
  public final EnumSet<ControlLine> getControlLines() {
    // Built from the cached flags, not read from the device.
    final EnumSet<ControlLine> set = EnumSet.noneOf(ControlLine.class);
    if (rts) {
      set.add(ControlLine.RTS);
    }
    if (dtr) {
      set.add(ControlLine.DTR);
    }
    return set;
  }

  @Override
  public final EnumSet<ControlLine> getSupportedControlLines() {
    return EnumSet.of(ControlLine.RTS, ControlLine.DTR);
  }

  @Override
  public final void setBreak(boolean value)
        throws IOException {
    // Under CDC, 0xffff starts a break that lasts until it is cleared, and 0 ends it.
    sendControlRequest(SEND_BREAK, value ? 0xffff : 0, null);
  }

  public final void sendControlRequest(int request,
        int value,
        byte[] buf)
        throws IOException {
    // wIndex is fixed at 0 and the timeout at 5000 ms. buf may be null for requests with no data
    // stage, and the length is then 0.
    final int len = mConnection.controlTransfer(
          USB_REQ_TYPE_CLASS,
          request,
          value, // value
          0, // index
          buf,
          buf != null ? buf.length : 0,
          5000
    );
    // controlTransfer returns a negative length on failure or timeout, which is turned into an
    // IOException here.
    if (len < 0) {
      throw new IOException("controlTransfer failed");
    }
  }
}
