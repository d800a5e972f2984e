/*
 * Stands in for a receiver on a USB CDC-ACM serial link (vendor 0x0483, product 0x5740), on Robolectric's
 * UsbManager and UsbDeviceConnection shadows: attached with {@link #attach()}, then, once the phone has
 * opened the port {@link #start} is given, it streams NMEA from {@link #nmea} as full bulk packets of
 * {@link #PACKET} bytes, answers the protocol reset with the $PLXDEV line of {@link #model} and records
 * every line the phone writes in {@link #lines}.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbReceiverStandIn {
    public static final int PACKET = 64;
    public final Nmea nmea;
    public final String model;
    public final UsbDevice device;
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream toPhone = new ByteArrayOutputStream();
    private volatile boolean running;

    public UsbReceiverStandIn(Nmea nmea, String model) {
        this.nmea = nmea;
        this.model = model;
        UsbInterface comm = new UsbInterface(0, 0, "CDC Control", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "CDC", 0x80, 50);
        config.setInterfaces(new Parcelable[]{comm, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "STMicroelectronics",
                "RTK Receiver", "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs the receiver in, its permission granted. */
    public UsbReceiverStandIn attach() {
        UsbManager m = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(m).addOrUpdateUsbDevice(device, true);
        return this;
    }

    /** Serves the port the phone opens (a CommonUsbSerialPort) once its connection is up. */
    public void start(Object port) {
        running = true;
        new Thread(() -> {
            UsbDeviceConnection c = null;
            while (running && (c == null || ReflectionHelpers.getField(port, "mUsbRequest") == null)) {
                c = ReflectionHelpers.getField(port, "mConnection");
                ReceiverStandIn.pause(10);
            }
            if (!running) return;
            ShadowUsbDeviceConnection s = shadowOf(c);
            Thread reader = new Thread(() -> read(s.getOutgoingDataStream()), "usb-receiver-read");
            reader.start();
            while (running) {
                send(nmea.epoch());
                ReceiverStandIn.pause(100);
                synchronized (toPhone) {
                    byte[] b = toPhone.toByteArray();
                    int full = b.length - b.length % PACKET;
                    toPhone.reset();
                    toPhone.write(b, full, b.length - full);
                    try {
                        for (int i = 0; i < full && running; i += PACKET) s.writeIncomingData(java.util.Arrays.copyOfRange(b, i, i + PACKET));
                    } catch (RuntimeException e) { // the phone closed the port
                        return;
                    }
                }
            }
        }, "usb-receiver").start();
    }

    public void stop() {
        running = false;
    }

    /** Queues bytes for the phone; they go out in whole packets with the next epoch. */
    public void send(String s) {
        synchronized (toPhone) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            toPhone.write(b, 0, b.length);
        }
    }

    private void read(InputStream in) {
        StringBuilder text = new StringBuilder();
        byte[] buf = new byte[256];
        while (running) {
            try {
                int n = in.read(buf);
                if (n < 0) return;
                text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            } catch (IOException e) { // the phone's writing thread ended: the pipe waits for the next one
                ReceiverStandIn.pause(20);
                continue;
            }
            int nl;
            while ((nl = text.indexOf("\n")) >= 0) {
                String line = text.substring(0, nl).trim();
                text.delete(0, nl + 1);
                if (line.isEmpty()) continue;
                lines.add(line);
                if (line.equals("WONCANPROTOCOLRESET")) {
                    send(Nmea.sentence("PLXDEV," + model + ",IDUSB1,RTK,Receiver,USB1,1.0.0,HW1"));
                }
            }
        }
    }
}
