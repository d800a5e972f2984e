/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): the driver of
 * CH340/CH341 USB serial adapters (vendor requests for init, baud rate, line control and modem lines).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class Ch34xSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public Ch34xSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new Ch340SerialPort(device, 0);
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    public class Ch340SerialPort extends CommonUsbSerialPort {
        private static final int REQTYPE_HOST_TO_DEVICE = 0x41;
        private static final int REQ_WRITE_REG = 0x9A;
        private static final int REQ_SERIAL_INIT = 0xA1;
        private static final int REQ_MODEM_CTRL = 0xA4;
        private boolean dtr = false;
        private boolean rts = false;

        public Ch340SerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return Ch34xSerialDriver.this;
        }

        @Override
        protected void openInt() throws IOException {
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbIface = mDevice.getInterface(i);
                if (!mConnection.claimInterface(usbIface, true)) {
                    throw new IOException("Could not claim data interface");
                }
            }
            UsbInterface dataIface = mDevice.getInterface(mDevice.getInterfaceCount() - 1);
            for (int i = 0; i < dataIface.getEndpointCount(); i++) {
                UsbEndpoint ep = dataIface.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = ep;
                    } else {
                        mWriteEndpoint = ep;
                    }
                }
            }
            // Only the init request is sent before 9600 8N1. The CH34x driver of
            // usb-serial-for-android also reads the chip version and checks state registers here,
            // failing on unexpected answers.
            controlOut(REQ_SERIAL_INIT, 0, 0);
            setParameters(9600, DATABITS_8, STOPBITS_1, PARITY_NONE);
        }

        @Override
        protected void closeInt() {
            try {
                for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                    mConnection.releaseInterface(mDevice.getInterface(i));
                }
            } catch (Exception ignored) {
            }
        }

        private void controlOut(int request, int value, int index) throws IOException {
            int result = mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, 5000);
            if (result < 0) {
                throw new IOException("Control transfer failed: " + request);
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            // Unlike the library, this stub has no special case for 921600 and does not throw
            // UnsupportedOperationException when the factor still exceeds 0xfff0 after every
            // divisor step.
            long factor = 1532620800L / baudRate;
            int divisor = 3;
            while (factor > 0xfff0 && divisor > 0) {
                factor >>= 3;
                divisor--;
            }
            factor = 0x10000 - factor;
            divisor |= 0x0080;
            controlOut(REQ_WRITE_REG, 0x1312, (int) ((factor & 0xff00) | divisor));
            controlOut(REQ_WRITE_REG, 0x0f2c, (int) (factor & 0xff));

            if (dataBits < DATABITS_5 || dataBits > DATABITS_8) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            int lcr = 0xC0 | (dataBits - DATABITS_5);
            switch (parity) {
                case PARITY_NONE: break;
                case PARITY_ODD: lcr |= 0x08; break;
                case PARITY_EVEN: lcr |= 0x18; break;
                case PARITY_MARK: lcr |= 0x28; break;
                case PARITY_SPACE: lcr |= 0x38; break;
                default: throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            if (stopBits == STOPBITS_2) {
                lcr |= 0x04;
            } else if (stopBits != STOPBITS_1) {
                throw new UnsupportedOperationException("Unsupported stop bits: " + stopBits);
            }
            controlOut(REQ_WRITE_REG, 0x2518, lcr);
        }

        private void setControlLines() throws IOException {
            controlOut(REQ_MODEM_CTRL, ~((dtr ? 1 << 5 : 0) | (rts ? 1 << 6 : 0)) & 0xffff, 0);
        }

        @Override
        public boolean getDTR() {
            return dtr;
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            setControlLines();
        }

        @Override
        public boolean getRTS() {
            return rts;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            setControlLines();
        }

        /**
         * Only RTS and DTR are reported, both from local state. The library also reads CTS, DSR,
         * CD and RI from the chip and lists all six lines as supported.
         */
        @Override
        public EnumSet<ControlLine> getControlLines() {
            EnumSet<ControlLine> set = EnumSet.noneOf(ControlLine.class);
            if (rts) set.add(ControlLine.RTS);
            if (dtr) set.add(ControlLine.DTR);
            return set;
        }

        @Override
        public EnumSet<ControlLine> getSupportedControlLines() {
            return EnumSet.of(ControlLine.RTS, ControlLine.DTR);
        }

        @Override
        public void setBreak(boolean value) throws IOException {
            // The library's CH34x driver supports break; this stub always throws.
            throw new UnsupportedOperationException("Break is not supported by this stand-in");
        }
    }
}
