package com.velvavio.rtk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.ReceiverStandIn.until;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Nmea;
import standin.NtripCasterStandIn;
import standin.ReceiverStandIn;

/** The public calls of handevice, against the receiver (and caster) stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RtkJobsTest {
    /**
     * FW is one shared 3000-byte image; it stays all zero until receiver() fills it, which happens
     * in every setUp.
     */
    static final byte[] FRAME = NtripCasterStandIn.rtcm(1077, 40), FW = new byte[3000];
    /**
     * Static, so it keeps counting across the new instance JUnit makes for each test.
     */
    static int seq;
    Rec rec = new Rec();
    ReceiverStandIn rx;
    /**
     * Runs once per test instance, so each test gets its own address: the first gives
     * 00:11:22:33:44:01 and the tenth ends in 0A. receiver() names its device RTK- with the same
     * number.
     */
    String addr = String.format("00:11:22:33:44:%02X", ++seq);

    /** Records what each listener hears. */
    static class Rec implements LocationListener, ConfigDeviceInfoListener, otaUpgradeListener {
        /**
         * Thread-safe lists, because callbacks arrive from the link's threads while the test
         * thread reads them in until polls.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>(), progress = new CopyOnWriteArrayList<>();
        final List<String> heard = new CopyOnWriteArrayList<>();
        /**
         * volatile so the polling test thread sees counts written by the callbacks; the tests only
         * ask whether they are above zero.
         */
        volatile int locations, reads;
        volatile List<SatelliteInfo> sats = new ArrayList<>();

        public void onLocationChanged() { locations++; }
        public void onRead(String msg) { reads++; }
        /**
         * Empty batches are skipped, so an empty report never wipes the last list; a non-empty one
         * is copied, so later changes to the passed list do not reach the test.
         */
        public void onReceiveSatellite(List<SatelliteInfo> list) { if (!list.isEmpty()) sats = new ArrayList<>(list); }
        public void onBluetoothConnStatusChange(int state) { states.add(state); }
        public void onSetCorsParaAck(int result) { heard.add("set " + result); }
        public void onSetPhoneCorsParaAck(int result) { heard.add("phone " + result); }
        /**
         * Joins the five values in parameter order, so receiverAccount can match whole lines such
         * as caster.example,2101,user1,pw1,MOUNT.
         */
        public void onGetCorsParaSuccess(String h, String p, String u, String pw, String m) { heard.add(String.join(",", h, p, u, pw, m)); }
        public void onProgress(int p) { progress.add(p); }
        public void onResult(int r) { heard.add("ota " + r); }
    }

    /**
     * Elevation is expected at 21.0 in linkFillsGettersAndCallbacks, which is the sum of the third
     * and fourth Nmea values (12.3 + 8.7).
     */
    ReceiverStandIn receiver() {
        Nmea n = new Nmea(-31.5, -121.25, 12.3, 8.7);
        n.fix = 4;
        n.speedKmh = 3.6;
        // The two type-1 rows share prn 5 and differ in their fifth and last values.
        // linkFillsGettersAndCallbacks expects them merged into one entry with L1 40 and L5 33. It
        // expects the type-2 row, whose fifth value is 0, to be absent from the list of two, and
        // all four rows to count as in view.
        n.sats.add(new int[]{1, 5, 45, 120, 40, 1});
        n.sats.add(new int[]{1, 5, 45, 120, 33, 7});
        n.sats.add(new int[]{4, 21, 60, 200, 44, 1});
        n.sats.add(new int[]{2, 70, 10, 300, 0, 1});
        // The cast to byte keeps the low 8 bits, so the values wrap: i = 9 gives 279, which is
        // stored as 23.
        for (int i = 0; i < FW.length; i++) FW[i] = (byte) (i * 31);
        byte[] tail = java.util.Arrays.copyOfRange(FW, 2980, 3000);
        return new ReceiverStandIn(addr, "RTK-" + seq, n) { // OTA dialect: answers once the image's end has come
            @Override
            protected void onWritten(byte[] b, int len) {
                super.onWritten(b, len);
                if (has(received(), tail)) send("+OTA:OK\r\n");
            }
        };
    }

    @Before
    public void setUp() {
        // Starts the library's content provider in the Robolectric application before any
        // handevice call; phoneLoginFromDeviceStatus later reads it back through
        // rtkProvider.getcont().
        Robolectric.setupContentProvider(rtkProvider.class);
        rx = receiver();
        rx.periodMs = 250; // epochs well apart from the parser's 100 ms GSV batching window
    }

    /**
     * Listeners are set before connect so the first state changes reach rec. The wait needs both
     * STATE_CONNECTED and one location, so the test that follows starts with data already flowing.
     */
    void open() throws Exception {
        rx.start();
        handevice.setLocationListener(rec);
        handevice.setConfigListener(rec);
        handevice.setOtaListener(rec);
        handevice.connect(addr);
        assertTrue(until(() -> handevice.getConnectState() == BluetoothService.STATE_CONNECTED && rec.locations > 0, 5000));
    }

    @After
    public void tearDown() {
        // Called even when the test has already disconnected, as linkFillsGettersAndCallbacks
        // does.
        handevice.disconnect();
        rx.send("\r\n"); // the link's read returns and its thread ends before the next test
        // The result is ignored, so a link thread that outlives 3 s does not fail the test; link
        // threads are found by a class name ending in $ConnectedThread.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$ConnectedThread")), 3000);
        rx.stop();
    }

    /**
     * Tries every window start from 0 to hay.length - needle.length. With hay {1,2,3} and needle
     * {2,3}, i = 0 fails at j = 0 and i = 1 matches. An empty needle gives true at once.
     */
    static boolean has(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    @Test
    public void linkFillsGettersAndCallbacks() throws Exception {
        open();
        // Only the first two states are fixed; more may follow while data streams.
        assertEquals(List.of(BluetoothService.STATE_CONNECTING, BluetoothService.STATE_CONNECTED), rec.states.subList(0, 2));
        // Waits for a batch holding both expected satellites before any getter is read.
        assertTrue(until(() -> rec.sats.size() == 2, 3000));
        assertEquals(-31.5, handevice.getLatitude(), 1e-7);
        assertEquals(-121.25, handevice.getLongitude(), 1e-7);
        assertEquals(21.0, handevice.Elevation, 1e-6);
        assertEquals(4, handevice.getFixStatus());
        assertEquals(1.8, handevice.getPdop(), 1e-9);
        assertEquals(1.5, handevice.getVdop(), 1e-9);
        assertEquals(0.05, handevice.gethRMS(), 1e-9);
        assertEquals(3.6, handevice.getSpeed(), 1e-9);
        // Four satellites are in view, although the satellite list holds only two entries.
        assertEquals(4, handevice.getnSatsInView());
        assertTrue(rec.reads > 0);
        SatelliteInfo gps = rec.sats.stream().filter(s -> s.satType == 1).findFirst().get();
        assertEquals(List.of(5, 40, 0, 33), List.of(gps.prn, gps.L1, gps.L2, gps.L5));
        assertEquals(44, rec.sats.stream().filter(s -> s.satType == 4).findFirst().get().L1);
        // The state must read STATE_NONE as soon as disconnect returns, with no wait.
        handevice.disconnect();
        assertEquals(BluetoothService.STATE_NONE, handevice.getConnectState());
        assertEquals(Integer.valueOf(BluetoothService.STATE_NONE), rec.states.get(rec.states.size() - 1));
    }

    /** The framework's RFCOMM socket: none to be had while Bluetooth is off. */
    @Implements(BluetoothDevice.class)
    public static class NoSocketWhenOff extends ShadowBluetoothDevice {
        /**
         * Applies only to tests that name this shadow: with the default adapter disabled it throws
         * IOException, otherwise it returns Robolectric's usual socket.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Test
    @Config(shadows = NoSocketWhenOff.class)
    public void connectWithBluetoothOffFails() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        rx.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        handevice.setLocationListener(rec);
        // The states heard must be exactly CONNECTING then NONE, never CONNECTED.
        handevice.connect(addr);
        assertTrue(until(() -> rec.states.equals(List.of(BluetoothService.STATE_CONNECTING, BluetoothService.STATE_NONE)), 3000)); // tearDown then disconnects it
    }

    @Test
    public void receiverAccount() throws Exception {
        open();
        rx.streaming = false;
        rx.roverParm = "1,caster.example,2101,MOUNT,user1,pw1";
        handevice.getAccount();
        assertTrue(until(() -> rec.heard.contains("caster.example,2101,user1,pw1,MOUNT"), 3000));
        handevice.setAccount("h2", "2102", "u2", "p2", "M2");
        assertTrue(until(() -> rec.heard.contains("set 1"), 3000));
        assertEquals("0,h2,2102,M2,u2,p2", rx.roverParm);
        handevice.getAccount();
        assertTrue(until(() -> rec.heard.contains("h2,2102,u2,p2,M2"), 3000));
        rx.refuseSet = true;
        handevice.setAccount("h3", "2103", "u3", "p3", "M3");
        assertTrue(until(() -> rec.heard.contains("set 0"), 3000));
    }

    @Test
    public void phoneNtrip() throws Exception {
        open();
        try (NtripCasterStandIn caster = new NtripCasterStandIn("RTCM32", "u", "p", FRAME)) {
            // This counter must grow after a good login and stand still after a refused one.
            int before = handevice.CorsPhoneRevDatSize;
            handevice.setPhoneAccount(caster.host(), "" + caster.port(), "u", "p", "RTCM32");
            // Both directions must be seen: the caster's frame reached the receiver, and a GGA
            // line went up to the caster.
            assertTrue(until(() -> has(rx.received(), FRAME) && !caster.ggaLines.isEmpty(), 5000));
            assertTrue(rec.heard.contains("phone 1") && handevice.CorsPhoneRevDatSize > before);
            assertTrue(caster.ggaLines.get(0).startsWith("$GNGGA,"));
            handevice.setPhoneAccount(caster.host(), "" + caster.port(), "u", "wrong", "RTCM32");
            assertTrue(until(() -> rec.heard.contains("phone 0"), 3000));
            // 300 ms without growth shows that the refused login forwards nothing.
            int after = handevice.CorsPhoneRevDatSize;
            Thread.sleep(300);
            assertEquals(after, handevice.CorsPhoneRevDatSize);
        }
    }

    @Test
    public void phoneLoginFromDeviceStatus() throws Exception {
        try (NtripCasterStandIn caster = new NtripCasterStandIn("SDK", "key1", "secret1", FRAME)) {
            // Set before open(), so it is in place when the link starts.
            System.setProperty("melvelia.caster", "127.0.0.1:" + caster.port() + "/SDK");
            // NO_WRAP keeps the Base64 text on one line, so it sits in a single comma-separated
            // status field.
            String creds = Base64.encodeToString("T1:dev1:key1:secret1".getBytes(), Base64.NO_WRAP);
            rx.sdkDevSta = "0,0,0,1," + creds; // configured, no SIM, no link
            open();
            assertTrue(until(() -> has(rx.received(), FRAME) && !caster.ggaLines.isEmpty(), 10000));
            assertTrue(rx.commands.contains("AT+SDK_DEV_STA=GET"));
            // Taken while the link is up, so the same client can be checked after the drop.
            BluetoothGatt gatt = BluetoothService.getInstance().bluetoothGatt;
            rx.stop(); // the link drops: the SDK is cleaned up, the GGA loop ends, the RSSI client is closed
            // Polls the account's error code until it reads -4 after the drop.
            assertTrue(until(() -> com.melvelia.sdk.core.RtcmSDKManager.getInstance(rtkProvider.getcont()).getAccount().getErrorCode() == -4, 5000));
            // The pattern matches anonymous classes such as BluetoothService$1; all their threads
            // must end.
            assertTrue(until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().matches(".*BluetoothService\\$\\d+")), 3000));
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void receiverSettings() throws Exception {
        open();
        handevice.setSupportGps(false);
        handevice.setSupportQzss(false);
        handevice.setSupportAllGnss();
        assertTrue(handevice.setPosFreq(5));
        assertFalse(handevice.setPosFreq(3));
        handevice.setQxSdkCoordSys(2);
        handevice.setDotParm("1", "2", "3", "0");
        handevice.setDotMemInt(5);
        handevice.setDotMemLong(60);
        handevice.setBtRfLevel(3);
        handevice.injectRtcmData(FRAME);
        handevice.reboot();
        // The filtered list keeps every occurrence of these commands, so a missing, repeated or
        // reordered command fails, while other commands are ignored. The rejected rate 3 has no
        // command here.
        List<String> want = List.of("AT+GNSS_SYS=SET,46", "AT+GNSS_SYS=SET,15", "AT+GNSS_SYS=SET,47", "AT+NEMATIME=SET,GGA,2",
                "AT+QXSDK_COORDSYS=SET,2", "AT+DOT=SET,1,2,3,0", "AT+DOT_INT=SET,5", "AT+DOT_LONG=SET,60", "AT+BTPOWER=SET,3",
                "AT+DEVICE=SW_RESET");
        // The reset is the last command sent, so once it has arrived the comparison below can run.
        assertTrue(until(() -> rx.commands.contains("AT+DEVICE=SW_RESET"), 3000));
        List<String> got = new ArrayList<>(rx.commands);
        got.removeIf(c -> !want.contains(c));
        assertEquals(want, got);
        assertTrue(has(rx.received(), FRAME));
        assertTrue(until(() -> handevice.getRssi() == -65, 3000));
        assertEquals(100.0, handevice.getDistance(), 1e-9);
        assertTrue(handevice.getSdkVersionInfo().contains(handevice.getSdkVersion()));
    }

    @Test
    public void otaUpgrade() throws Exception {
        open();
        rx.streaming = false;
        handevice.otaUpgradeStart(FW);
        assertTrue(until(() -> rec.heard.contains("ota 1"), 5000));
        // Exactly three progress reports for the 3000-byte image, rising and ending at 100.
        assertEquals(List.of(34, 68, 100), rec.progress);
        // The upgrade flag is clear once the result has been heard.
        assertFalse(DeviceOtaUpgrade.isOtaing());
    }
}
