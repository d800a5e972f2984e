/*
 * Exercises the public Device and ScanManager calls on every link kind: classic Bluetooth, USB
 * serial, the phone's own GNSS, and scan results. Rec is the single recorder for state, location,
 * NMEA and satellite callbacks, and BleLinksTest reuses it along with nmea(). connect() builds a
 * LanlanixReceiverStandIn for a model string, gets the device through ScanManager, registers rec
 * with listen(), and waits until info, a location and satellite data have all arrived. The setting
 * tests then call the device and read the command text the receiver got through written() or
 * rx.lines. tearDown disconnects and stops whatever a test left.
 */
package com.lanlanix.device;

import static org.junit.Assert.*;
import static standin.ReceiverStandIn.until;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceNtripAccount;
import com.lanlanix.device.bean.SatelliteInfo;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.DeviceStatesListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.SatelliteListener;
import com.lanlanix.device.listener.WLocationListener;
import com.lanlanix.device.util.DeviceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LanlanixReceiverStandIn;
import standin.Nmea;
import standin.UsbReceiverStandIn;

/** The jobs of com.lanlanix.device, each through the SDK's public calls against the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Rec rec = new Rec();
    /**
     * Set by connect() or by a test directly; tearDown checks both for null.
     */
    LanlanixReceiverStandIn rx;
    Device device;

    /** Records what the listeners hear. */
    static class Rec extends DeviceStatesListener implements WLocationListener, NMEAListener, SatelliteListener {
        /**
         * The lists are CopyOnWriteArrayList and info is volatile because callbacks arrive on
         * other threads while the test thread polls with until.
         */
        final List<Boolean> connection = new CopyOnWriteArrayList<>();
        final List<WLocation> locations = new CopyOnWriteArrayList<>();
        final List<String> nmea = new CopyOnWriteArrayList<>();
        final List<List<SatelliteInfo>> sats = new CopyOnWriteArrayList<>();
        final List<Boolean> laser = new CopyOnWriteArrayList<>();
        final List<DeviceNtripAccount> accounts = new CopyOnWriteArrayList<>();
        volatile DeviceInfo info;

        @Override public void onConnectionStateChange(boolean c) { connection.add(c); }
        @Override public void onDeviceInfoChange(DeviceInfo i) { info = i; }
        @Override public void onLaserStateChange(boolean open) { laser.add(open); }
        @Override public void onDeviceAccountChange(DeviceNtripAccount a) { accounts.add(a); }
        @Override public void onReceiveLocation(WLocation l) { locations.add(l); }
        /**
         * Errors are ignored here; CorrectionJobsTest collects them with its own listener.
         */
        @Override public void onError(int code, String message) { }
        @Override public void onReceiveNMEA(String s) { nmea.add(s); }
        @Override public void onReceiveSatellite(List<SatelliteInfo> l) { sats.add(l); }
    }

    @After
    public void tearDown() {
        if (device != null) device.disconnect();
        if (rx != null) rx.stop();
    }

    static Nmea nmea() {
        // BleLinksTest and the tests below expect these same latitude, longitude and altitude
        // back.
        Nmea nmea = new Nmea(31.2427966667, 121.4687233333, 12.3, 8.7);
        // One satellite row, which classicLink reads back as type G, PRN 5, elevation 45, azimuth
        // 120 and 40 on L1.
        nmea.sats.add(new int[]{1, 5, 45, 120, 40, 1});
        return nmea;
    }

    void listen(Device d) {
        // One recorder takes all four callback kinds, so every test reads the same lists.
        d.registerSatesListener(rec);
        d.registerLocationListener(rec);
        d.setNMEAListener(rec);
        d.registerSatelliteListener(rec);
    }

    /** Connects the classic link to a receiver stand-in of the given model and waits for its device info. */
    Device connect(String model) {
        rx = new LanlanixReceiverStandIn("00:11:22:33:44:55", "BDPABC123456", nmea(), model);
        // start() declares a checked exception; wrapping it as an AssertionError keeps connect()
        // free of throws clauses.
        try {
            rx.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        device = ScanManager.getDevice(context, "00:11:22:33:44:55");
        listen(device);
        device.connect(context);
        // Satellites are awaited too because classicLink reads rec.sats right after.
        assertTrue(until(() -> rec.info != null && !rec.locations.isEmpty() && !rec.sats.isEmpty(), 10000));
        return device;
    }

    @Test
    public void classicLink() {
        connect("BDPRTK8X");
        assertEquals(List.of(true), rec.connection);
        // The receiver counted at least one reset during the connection.
        assertTrue(rx.resets >= 1);
        assertEquals("BDPRTK8X", device.getDeviceInfo().getModel());
        assertEquals("SN0001", rec.info.getSerialNumber());
        WLocation l = rec.locations.get(0);
        assertEquals(31.2427966667, l.getLatitude(), 1e-8);
        assertEquals(121.4687233333, l.getLongitude(), 1e-8);
        assertEquals(12.3, l.getAltitude(), 1e-6);
        assertTrue(rec.nmea.stream().anyMatch(s -> s.startsWith("$GNGGA")));
        SatelliteInfo s = rec.sats.get(0).get(0);
        assertEquals(List.of("G", 5, 45, 120), List.of(s.getType(), s.getPrn(), s.getElev(), s.getAzi()));
        assertEquals(Integer.valueOf(40), s.getCn0().get("L1"));
        // After disconnect, an epoch the receiver sends must produce no location within 500 ms.
        device.disconnect();
        int n = rec.locations.size();
        rx.send(rx.nmea.epoch());
        assertFalse(until(() -> rec.locations.size() > n, 500));
    }

    @Test
    public void scanning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The USB receiver is attached first, so the serial device is the first one found.
        new UsbReceiverStandIn(nmea(), "BDPRTK8X").attach();
        List<Device> found = new ArrayList<>();
        ScanManager.scanDevice(context, found::add);
        ScanManager.scanBluetoothDevice(context, found::add); // a scan again: still one receiver
        assertTrue(adapter.isDiscovering());
        // Three names: a BDP classic peer, a BDL LE peer, and one that matches neither.
        String[][] seen = {{"00:00:00:00:00:01", "BDPABC123456"}, {"00:00:00:00:00:02", "BDLABC123456"}, {"00:00:00:00:00:03", "Foo123"}};
        for (String[] d : seen) {
            BluetoothDevice b = adapter.getRemoteDevice(d[0]);
            shadowOf(b).setName(d[1]);
            // BDL names get the LE type and the others the classic type.
            shadowOf(b).setType(d[1].startsWith("BDL") ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, b));
        }
        // The receivers run on the main looper, so idling delivers the three ACTION_FOUND intents.
        shadowOf(Looper.getMainLooper()).idle();
        // Foo123 is left out, and the BDP and BDL names give the classic and BleDevice3 classes.
        assertEquals(List.of(UsbSerialDevice.class, BluetoothDeviceConnection.class, BleDevice3.class),
                found.stream().map(Object::getClass).toList());
        assertEquals(List.of("RTK Receiver", "BDPABC123456", "BDLABC123456"), found.stream().map(Device::getName).toList());
        ScanManager.stopScan(context);
        assertFalse(adapter.isDiscovering());
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(seen[0][0])));
        shadowOf(Looper.getMainLooper()).idle();
        // A late ACTION_FOUND after stopScan adds nothing.
        assertEquals(3, found.size()); // stopped: the receiver is gone
        ScanManager.cancelDiscovery(context);
        // cancelDiscovery also clears the scan listener.
        assertNull(ScanManager.scanListener);
        // getDevice by address returns a device equal to the one the scan produced.
        assertEquals(found.get(1), ScanManager.getDevice(context, "00:00:00:00:00:01"));
        assertEquals(DeviceType.PHONE, ScanManager.getPhoneDevice().getDeviceType());
    }

    @Test
    public void usbSerialLink() {
        UsbReceiverStandIn usb = new UsbReceiverStandIn(nmea(), "BDPRTK8X").attach();
        List<Device> found = new ArrayList<>();
        ScanManager.scanSerialDevice(context, found::add);
        device = found.get(0);
        listen(device);
        device.connect(context);
        // The private driver field gives the port the USB receiver serves, and it exists only once
        // connect has run.
        List<?> ports = ((com.hoho.android.usbserial.driver.UsbSerialDriver) ReflectionHelpers.getField(device, "driver")).getPorts();
        usb.start(ports.get(0));
        try {
            assertTrue(until(() -> rec.info != null && !rec.locations.isEmpty(), 10000));
            assertEquals(List.of(true), rec.connection);
            assertEquals("USB1", rec.info.getSerialNumber());
            assertEquals(31.2427966667, rec.locations.get(0).getLatitude(), 1e-8);
            device.setNMEAEnable(NMEA.GSV, false);
            // The whole line is compared, checksum included.
            assertTrue(until(() -> usb.lines.contains("$PLXCFG,NMEA,**GSV,0*5F"), 5000));
        } finally {
            // The USB receiver is stopped even when an assertion fails, since tearDown only knows
            // rx.
            usb.stop();
        }
    }

    @Test
    public void phoneLink() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device = ScanManager.getPhoneDevice();
        listen(device);
        device.connect(context);
        // Nmea.sentence adds the framing and checksum; rec.nmea must end up holding exactly this
        // string.
        String gga = Nmea.sentence("GPGGA,010203.00,3114.5678,N,12128.1234,E,1,10,0.8,12.3,M,8.7,M,,");
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager delivers the sentence as if it came from the GNSS chip.
        shadowOf(lm).simulateNmeaMessage(gga, 0);
        assertTrue(until(() -> !rec.locations.isEmpty() && rec.info != null, 5000));
        assertEquals("Phone", rec.info.getModel());
        // 3114.5678 N is 31 + 14.5678 / 60 = 31.2427966667 degrees.
        assertEquals(31.2427966667, rec.locations.get(0).getLatitude(), 1e-8);
        assertEquals(List.of(gga), rec.nmea);
    }

    /** The phone's writes to the receiver as text. */
    String written() {
        // Everything the receiver has got so far; the order check below searches it from a moving
        // index.
        return new String(rx.received(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void outputControlByModel() {
        connect("BDPRTK1X"); // seventh character 1: the $QXCFG controller
        device.setNMEAEnable(NMEA.GGA, false);
        // NMEA.GMC goes out as **RMC, the second expected line.
        device.setNMEAEnable(NMEA.GMC, true);
        device.setInterval(com.lanlanix.device.device.DeviceInterval.HZ_5);
        device.openRTCM(new RTCM[]{RTCM.RTCM1074}, RTCMInterval.HZ_1);
        device.closeRTCM();
        // Expected commands in send order: openRTCM for RTCM1074 also yields the 1125 and 1042
        // lines, and closeRTCM ends with 1124 off. The $QXCFG entries are multi-line blocks
        // matched as one piece.
        String[] expected = {"$PLXCFG,NMEA,**GGA,0", "$PLXCFG,NMEA,**RMC,1", "$QXCFGRATE,200,1\r\n$QXCFGSAVE\r\n",
                "$QXCFGPRT,0,0,,,h00000005,h00000007\r\n$QXCFGRATE,1000,1\r\n$QXCFGMSG,2,0,1\r\n",
                "$PLXCFG,RTCMWL,1074,1", "$PLXCFG,RTCMWL,1125,1", "$PLXCFG,RTCMWL,1042,1",
                "$QXCFGRATE,1000,1\r\n$QXCFGSAVE\r\n$QXCFGMSG,2,0,0\r\n", "$PLXCFG,RTCMWL,1124,0"};
        // Waits for the last command, then checks that all of them appear in order.
        assertTrue(until(() -> written().contains(expected[expected.length - 1]), 5000));
        int at = 0;
        for (String e : expected) {
            // Searching from the previous match enforces order; a missing or reordered command
            // gives -1 and fails with its own text as the message.
            at = written().indexOf(e, at);
            assertTrue(e, at >= 0);
        }
    }

    @Test
    public void deviceSettings() {
        connect("BDPRTK8X");
        // The receiver echoes the account back, and that echo reaches onDeviceAccountChange.
        device.setAccountToDevice("caster.example", 2101, "a", "b", "MP");
        assertTrue(until(() -> !rec.accounts.isEmpty(), 5000));
        // Only the part before the '*' is compared, so the checksum is not pinned.
        assertTrue(rx.lines.get(rx.lines.size() - 1).startsWith("$PLXCFG,NTRIP,caster.example,2101,MP,YTpi,1*"));
        assertEquals(new DeviceNtripAccount("caster.example", 2101, "a", "b", "MP", 1), rec.accounts.get(0));
        device.closeDeviceNtrip();
        assertTrue(until(() -> rec.accounts.size() == 2, 5000));
        // Closing the device NTRIP reports an empty account with port 0.
        assertEquals(new DeviceNtripAccount("", 0, "", "", "", 0), rec.accounts.get(1));
        device.setLaserState(true);
        assertTrue(until(() -> !rec.laser.isEmpty(), 5000));
        assertEquals(List.of(true), rec.laser);
        assertEquals(true, device.isLaserOpen());
        List<float[]> imu = new CopyOnWriteArrayList<>();
        // Kotlin function types seen from Java must return Unit.INSTANCE.
        device.setIMUListener(v -> { imu.add(v); return kotlin.Unit.INSTANCE; });
        device.setImuRate(50);
        assertTrue(until(() -> !imu.isEmpty(), 5000));
        assertTrue(rx.lines.stream().anyMatch(l -> l.startsWith("$PLXCFG,IMURATE,50*")));
        List<Object[]> batches = new CopyOnWriteArrayList<>();
        device.setIMUFixedUpdateListener((t, ax, ay, az, gx, gy, gz) -> {
            batches.add(new Object[]{t, ax, ay, az, gx, gy, gz});
            return kotlin.Unit.INSTANCE;
        });
        // Two samples of seven fields each: time, then acceleration x, y, z, then gyro x, y, z, as
        // the assertions below read them.
        rx.send(Nmea.sentence("PLXIMB,1000,0.5,0.25,9.75,0.01,0.02,0.03,1020,0.5,0.5,9.5,-0.01,0,0.04"));
        assertTrue(until(() -> !batches.isEmpty(), 5000));
        // The two sample times arrive as one long array.
        assertArrayEquals(new long[]{1000, 1020}, (long[]) batches.get(0)[0]);
        // want[a] holds axis a across both samples, for example 0.5 then 0.5 for acceleration x.
        float[][] want = {{0.5f, 0.5f}, {0.25f, 0.5f}, {9.75f, 9.5f}, {0.01f, -0.01f}, {0.02f, 0}, {0.03f, 0.04f}};
        for (int a = 0; a < 6; a++) assertArrayEquals(want[a], (float[]) batches.get(0)[a + 1], 0f);
        // The batch also yields a location whose acceleration comes from the first sample.
        assertTrue(until(() -> rec.locations.stream().anyMatch(l -> l.getAccXYZ()[2] == 9.75f), 5000));
        WLocation l = rec.locations.stream().filter(x -> x.getAccXYZ()[2] == 9.75f).findFirst().get();
        assertArrayEquals(new float[]{0.5f, -0.25f, 9.75f}, l.getAccXYZ(), 0f); // y negated
        int[] rssi = {1};
        device.getRssi(r -> rssi[0] = r);
        // The classic link answers getRssi with 0 before returning, so rssi[0] is already
        // overwritten without a wait.
        assertEquals(0, rssi[0]);
    }
}
