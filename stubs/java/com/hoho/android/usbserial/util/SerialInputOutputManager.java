/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial, not served here): a thread that reads
 * the port and hands each read to the listener; a read error while running goes to onRunError.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mSerialPort;
    private final Listener mListener;
    private volatile boolean mRunning = false;

    public SerialInputOutputManager(UsbSerialPort serialPort, Listener listener) {
        mSerialPort = serialPort;
        mListener = listener;
    }

    public void start() {
        if (mRunning) {
            throw new IllegalStateException("already started");
        }
        mRunning = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[mSerialPort.getReadEndpoint().getMaxPacketSize()];
        try {
            while (mRunning) {
                // The read timeout is fixed at 0, waiting without limit. The library's class can
                // change it with setReadTimeout and also queues writes through writeAsync, neither
                // of which is here.
                int len = mSerialPort.read(buffer, 0);
                if (len > 0 && mRunning) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            if (mRunning) {
                mRunning = false;
                mListener.onRunError(e);
            }
        }
    }
}
