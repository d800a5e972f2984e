package com.lanlanix.device;

import static org.junit.Assert.*;
import static standin.ReceiverStandIn.until;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceNtripAccount;
import com.lanlanix.device.bean.SatelliteInfo;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.DeviceStatesListener;
import com.lanlanix.device.listener.NMEAListener;
import com.lanlanix.device.listener.SatelliteListener;
import com.lanlanix.device.listener.WLocationListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LanlanixReceiverStandIn;
import standin.Nmea;

/** The jobs of com.lanlanix.device, each through the SDK's public calls against the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Rec rec = new Rec();
    LanlanixReceiverStandIn rx;
    Device device;

    /** Records what the listeners hear. */
    static class Rec extends DeviceStatesListener implements WLocationListener, NMEAListener, SatelliteListener {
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
        @Override public void onError(int code, String message) { }
        @Override public void onReceiveNMEA(String s) { nmea.add(s); }
        @Override public void onReceiveSatellite(List<SatelliteInfo> l) { sats.add(l); }
    }

    @After
    public void tearDown() {
        if (device != null) device.disconnect();
        if (rx != null) rx.stop();
    }

    /** Connects the classic link to a receiver stand-in of the given model and waits for its device info. */
    Device connect(String model) {
        Nmea nmea = new Nmea(31.2427966667, 121.4687233333, 12.3, 8.7);
        nmea.sats.add(new int[]{1, 5, 45, 120, 40, 1});
        rx = new LanlanixReceiverStandIn("00:11:22:33:44:55", "BDPABC123456", nmea, model);
        try {
            rx.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        device = ScanManager.getDevice(context, "00:11:22:33:44:55");
        device.registerSatesListener(rec);
        device.registerLocationListener(rec);
        device.setNMEAListener(rec);
        device.registerSatelliteListener(rec);
        device.connect(context);
        assertTrue(until(() -> rec.info != null && !rec.locations.isEmpty() && !rec.sats.isEmpty(), 10000));
        return device;
    }

    @Test
    public void j12ClassicLink() {
        connect("BDPRTK8X");
        assertEquals(List.of(true), rec.connection);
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
        device.disconnect();
        int n = rec.locations.size();
        rx.send(rx.nmea.epoch());
        assertFalse(until(() -> rec.locations.size() > n, 500));
    }
}
