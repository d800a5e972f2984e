/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): the shared part of
 * a port: open/close over a UsbDeviceConnection, reads through a queued UsbRequest on the bulk IN
 * endpoint (one packet at a time), writes as bulk transfers on the bulk OUT endpoint.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class CommonUsbSerialPort implements UsbSerialPort {
    protected final UsbDevice mDevice;
    protected UsbDeviceConnection mConnection;
    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;
    protected UsbRequest mUsbRequest;

    public CommonUsbSerialPort(UsbDevice device, int portNumber) {
        mDevice = device;
    }

    @Override
    public UsbEndpoint getReadEndpoint() {
        return mReadEndpoint;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) {
            throw new IOException("Already open");
        }
        if (connection == null) {
            throw new IllegalArgumentException("Connection is null");
        }
        mConnection = connection;
        try {
            openInt();
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("Could not get read & write endpoints");
            }
            mUsbRequest = new UsbRequest();
            mUsbRequest.initialize(mConnection, mReadEndpoint);
        } catch (Exception e) {
            try {
                close();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    protected abstract void openInt() throws IOException;

    protected abstract void closeInt();

    @Override
    public void close() throws IOException {
        if (mConnection == null) {
            throw new IOException("Already closed");
        }
        UsbRequest request = mUsbRequest;
        mUsbRequest = null;
        if (request != null) {
            request.close();
        }
        closeInt();
        mConnection.close();
        mConnection = null;
    }

    /** Waits for one packet from the device (timeout 0) and returns its length. */
    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        // The timeout is ignored: every read waits on the queued request, while the library uses a
        // timed bulk transfer when the timeout is not zero.
        UsbRequest request = mUsbRequest;
        if (mConnection == null || request == null) {
            throw new IOException("Connection closed");
        }
        ByteBuffer buf = ByteBuffer.wrap(dest);
        int length = Math.min(dest.length, mReadEndpoint.getMaxPacketSize());
        if (!request.queue(buf, length)) {
            throw new IOException("Queueing USB request failed");
        }
        if (mConnection == null || mConnection.requestWait() == null) {
            throw new IOException("Waiting for USB request failed");
        }
        return buf.position();
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        if (mConnection == null) {
            throw new IOException("Connection closed");
        }
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(src.length - offset, mWriteEndpoint.getMaxPacketSize());
            // Each chunk gets the full timeout, and a failed chunk gives a plain IOException. The
            // library spends one deadline across all chunks and throws SerialTimeoutException when
            // it runs out.
            int written = mConnection.bulkTransfer(mWriteEndpoint, src, offset, length, timeout);
            if (written <= 0) {
                throw new IOException("Error writing " + length + " bytes at offset " + offset);
            }
            offset += written;
        }
    }
}
