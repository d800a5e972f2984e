/*
 * Stands in for an RTK GNSS receiver reached over Bluetooth LE, on Robolectric's GATT shadows. When the
 * phone calls connectGatt on {@link #device} it connects, offers the services and characteristics it was
 * given ({@link #offer}), answers the MTU, PHY and RSSI requests as the radio would, and delivers every
 * GATT callback in order on one thread of its own, as the Bluetooth stack does. Once the phone has
 * written the notify characteristic's client configuration it streams notifications of at most MTU-3
 * bytes built from {@link #nmea}, in one of two dialects:
 * CODEC, the receiver codec's text lines (NMEA; a protocol reset line answered with {@link #deviceLine});
 * JSON, one {"NEMA":…} message a sentence, the GGA one with the GCC, STA and LOC fields, and
 * {"rtcm":hex} messages ({@link #rtcm}). What the phone writes is recorded ({@link #received}), joined across
 * writes into lines (NUL padding dropped) and kept in {@link #commands}; firmware blocks go to {@link #loader},
 * which answers CHECKFW.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleReceiverStandIn {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final BluetoothDevice device;
    public final Nmea nmea;
    public final boolean json;
    public volatile long periodMs = 200, connectDelayMs = 50;
    public volatile boolean streaming = true;
    /** False: the PHY request is refused (a receiver without LE 2M). */
    public volatile boolean phy2m = true;
    public volatile int rssi = -62, maxMtu = 247;
    /** CODEC: the line answering a protocol reset (device information), or null. */
    public volatile String deviceLine;
    /** JSON: accelerations and rotation rates (x 65536) sent as GCC with each GGA. */
    public volatile String gcc = "0,0,642253,0,0,0";
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final FirmwareLoader loader = new FirmwareLoader();
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final StringBuilder text = new StringBuilder();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ExecutorService stack = Executors.newSingleThreadExecutor(r -> new Thread(r, "ble-stack"));
    private BluetoothGattCharacteristic notifyChar;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback phoneCallback;
    private volatile boolean connected, notifying, running;
    private volatile OutputStream toPhone;
    private int mtu = 23;
    private Thread streamer;

    public BleReceiverStandIn(String address, String name, Nmea nmea, boolean json) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.nmea = nmea;
        this.json = json;
    }

    private BluetoothGattService service(UUID uuid) {
        return services.computeIfAbsent(uuid, u -> new BluetoothGattService(u, BluetoothGattService.SERVICE_TYPE_PRIMARY));
    }

    /** The notify characteristic (with its client configuration descriptor) and the write characteristic. */
    public BleReceiverStandIn offer(UUID notifyService, UUID notifyUuid, UUID cccd, UUID writeService, UUID writeUuid) {
        notifyChar = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE));
        service(notifyService).addCharacteristic(notifyChar);
        service(writeService).addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return this;
    }

    /** Waits for connectGatt on {@link #device} and streams while connected. */
    public BleReceiverStandIn start() {
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        running = true;
        streamer = new Thread(() -> {
            while (running) {
                if (streaming && connected && (notifying || toPhone != null)) stack.execute(this::epoch);
                ReceiverStandIn.pause(periodMs);
            }
        }, "ble-receiver-nmea");
        streamer.start();
        return this;
    }

    public void stop() {
        running = false;
        streamer.interrupt();
        shadowOf(device).setGattConnectionInterceptor(null);
        stack.shutdownNow();
    }

    /** The link drops from the receiver's side; once the phone has heard it, an L2CAP channel ends too. */
    public void drop() {
        stack.execute(() -> {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            stack.execute(() -> {
                OutputStream out = toPhone;
                toPhone = null;
                try {
                    if (out != null) out.close();
                } catch (IOException e) { // already gone
                }
            });
        });
    }

    /** Serves the L2CAP channel the phone opened to this receiver (its shadow's pipes) in place of notifications. */
    public void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket s = shadowOf(socket);
        InputStream in = s.getOutputStreamSink();
        toPhone = s.getInputStreamFeeder();
        new Thread(() -> {
            byte[] buf = new byte[1024];
            while (running && toPhone != null) {
                try {
                    int n = in.read(buf);
                    if (n > 0) {
                        byte[] b = Arrays.copyOf(buf, n);
                        stack.execute(() -> onWritten(b));
                    }
                } catch (IOException e) { // the phone's writing thread ended: the pipe waits for the next one
                    ReceiverStandIn.pause(20);
                }
            }
        }, "ble-receiver-l2cap").start();
    }

    /** JSON: an {"rtcm":hex} message carrying the frame. */
    public void rtcm(byte[] frame) {
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) hex.append(String.format("%02x", b & 0xFF));
        message("{\"rtcm\":\"" + hex + "\"}");
    }

    /** Sends text as notifications (in order with the stream). */
    public void message(String s) {
        stack.execute(() -> notifyPhone(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private void attach(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt s = shadowOf(g);
        phoneCallback = s.getGattCallback();
        s.setGattCallback(new Link());
        for (BluetoothGattService svc : services.values()) s.addDiscoverableService(svc);
        s.setRssi(rssi);
        mtu = 23;
        notifying = false;
        toPhone = null;
        stack.execute(() -> { // the link comes up a moment after connectGatt returns
            ReceiverStandIn.pause(connectDelayMs);
            s.notifyConnection(device.getAddress());
        });
    }

    private void epoch() {
        shadowOf(gatt).setRssi(rssi);
        if (!json) {
            notifyPhone(nmea.epoch().getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        for (String s : nmea.epoch().split("\r\n")) {
            String m = "{\"NEMA\":\"" + s + "\"";
            if (s.startsWith("$GNGGA")) m += String.format(Locale.US, ",\"GCC\":\"%s\",\"STA\":\"%d,%d\",\"LOC\":\"%d,%d,%d\"",
                    gcc, nmea.battPower, nmea.csq, nmea.sats.size(), Math.round(Math.hypot(nmea.latErr, nmea.lonErr) * 1000),
                    Math.round(nmea.altErr * 1000));
            notifyPhone((m + "}").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** On the stack thread: one notification for each MTU-3 bytes. */
    private void notifyPhone(byte[] b) {
        OutputStream out = toPhone;
        if (out != null) {
            try {
                out.write(b);
                out.flush();
            } catch (IOException e) { // nobody reads any more
            }
            return;
        }
        if (!connected || !notifying) return;
        for (int i = 0; i < b.length; i += mtu - 3) {
            byte[] part = Arrays.copyOfRange(b, i, Math.min(b.length, i + mtu - 3));
            notifyChar.setValue(part);
            phoneCallback.onCharacteristicChanged(gatt, notifyChar, part);
        }
    }

    /** Everything the phone wrote so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** On the stack thread: bytes written by the phone, recorded and joined into lines. */
    private void onWritten(byte[] b) {
        synchronized (received) {
            received.write(b, 0, b.length);
        }
        for (byte c : b) {
            if (loader.take(c)) continue;
            if (c == '\r' || c == '\n') {
                if (text.length() > 0) {
                    String line = text.toString();
                    text.setLength(0);
                    commands.add(line);
                    String r = reply(line);
                    if (r != null) notifyPhone(r.getBytes(StandardCharsets.ISO_8859_1));
                }
            } else if (c != 0) {
                text.append((char) (c & 0xFF));
            }
        }
    }

    /** The answer to one line from the phone, or null. */
    protected String reply(String line) {
        if (line.startsWith("$PLXCFG,CHECKFW*")) return loader.missing();
        return line.equals("WONCANPROTOCOLRESET") ? deviceLine : null;
    }

    /** The phone's callback behind the stack: each call is queued, so it arrives after the request returns. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            stack.execute(() -> {
                connected = newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED;
                phoneCallback.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            stack.execute(() -> {
                mtu = Math.max(23, Math.min(requested, maxMtu));
                phoneCallback.onMtuChanged(g, mtu, status);
            });
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            boolean ok = phy2m;
            stack.execute(() -> phoneCallback.onPhyUpdate(g, ok ? txPhy : BluetoothDevice.PHY_LE_1M, ok ? rxPhy : BluetoothDevice.PHY_LE_1M,
                    ok ? status : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            stack.execute(() -> phoneCallback.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            stack.execute(() -> {
                // Either client-configuration bit, notifications (1) or indications (2), turns
                // streaming on here, and all data then goes out as notifications with no
                // confirmation awaited, whereas a real GATT server sends indications one at a
                // time, each waiting for the phone's confirmation.
                if (d.getCharacteristic() == notifyChar && v != null && v.length > 0) notifying = (v[0] & 3) != 0;
                phoneCallback.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            stack.execute(() -> {
                onWritten(v);
                phoneCallback.onCharacteristicWrite(g, c, status);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            stack.execute(() -> phoneCallback.onReadRemoteRssi(g, value, status));
        }
    }
}
