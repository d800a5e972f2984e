/*
 * Runs updateFirmware end to end, on the classic link and on BleDevice3's L2CAP link: version
 * request, image download, transfer to the receiver's loader, and then each error it reports
 * through ProgressListener. The device talks to receivers started by the test and to HttpStandIn,
 * whose handlers are set per path with http.on. No real delay is waited out; pump advances the
 * main looper's clock until a condition holds, and coroutine delays follow that clock because of
 * the static property. tearDown disconnects the device before stopping its receivers and the HTTP
 * server, so each test starts with nothing left running.
 */
package com.lanlanix.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.lanlanix.device.listener.ProgressListener;
import com.lanlanix.device.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.BleReceiverStandIn;
import standin.HttpStandIn;
import standin.HttpStandIn.Answer;
import standin.LanlanixReceiverStandIn;
import standin.Nmea;

/** Firmware update: the whole path on the classic link and on BleDevice3's L2CAP link, then its error paths. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    static {
        // Coroutine delays run on the main looper's clock, which the test moves on (this class has its own JVM).
        System.setProperty("kotlinx.coroutines.main.delay", "true");
    }

    /**
     * VERSION is the path of the version request; its JSON answer names the image URL and the
     * ext_code that reaches the loader.
     */
    static final String MAC = "00:11:22:33:44:55", VERSION = "/api/version/get";
    final Context context = RuntimeEnvironment.getApplication();
    final HttpStandIn http;
    LanlanixReceiverStandIn rx;
    BleReceiverStandIn ble;
    /**
     * Built from the MAC before any receiver runs; the classic tests connect it once rx serves
     * that address.
     */
    Device device = ScanManager.getDevice(context, MAC);

    static class Progress implements ProgressListener {
        /**
         * CopyOnWriteArrayList, because progress arrives from worker threads while pump reads the
         * list on the test thread.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Override public void onProgress(int progress) { events.add(progress); }
        @Override public void onError(String errMsg) { events.add(errMsg); }
    }

    public FirmwareUpdateTest() throws Exception {
        http = new HttpStandIn().install();
    }

    @After
    public void tearDown() throws Exception {
        device.disconnect();
        if (rx != null) rx.stop();
        if (ble != null) ble.stop();
        http.close();
    }

    /** Moves the main looper's clock on in steps of 100 ms until c holds (at most 20 s of real time). */
    static boolean pump(BooleanSupplier c) throws InterruptedException {
        // Checks c before each step and sleeps 2 ms of real time between steps so that worker
        // threads can run; the 20 s limit turns a hang into a false result that the caller's
        // assertTrue reports.
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    void connect() throws Exception {
        // Model BDPRTK8X, whose seventh digit is 8. connect waits for device info, since
        // updateFirmware reports error 2 without it.
        rx = new LanlanixReceiverStandIn(MAC, "BDPABC123456", new Nmea(31.24, 121.47, 12.3, 8.7), "BDPRTK8X");
        rx.start();
        device.connect(context);
        assertTrue(pump(() -> device.getDeviceInfo() != null));
    }

    void offer(String url, byte[] image) {
        // Code 10000 is the answer the successful path accepts; ext_code X7 is checked on the
        // loader later.
        http.on(VERSION, r -> Answer.json(Map.of("code", 10000, "data", Map.of("url", url, "ext_code", "X7"))));
        // A null image makes the handler answer null, which the update reports as error 4.
        http.on("/fw/1.1.bin", r -> image == null ? null : Answer.bytes(image));
    }

    Object firstEvent() throws Exception {
        // A fresh listener per call keeps events from earlier updates out of the result.
        Progress p = new Progress();
        device.updateFirmware(context, p);
        assertTrue(pump(() -> !p.events.isEmpty()));
        return p.events.get(0);
    }

    @Test
    public void updateOnClassicLink() throws Exception {
        byte[] image = new byte[2500];
        new Random(7).nextBytes(image);
        offer("https://device-service.example/fw/1.1.bin", image);
        connect();
        // The loader drops chunk 1 once. The writes 0, 1, 2, 1 show that the 2500-byte image goes
        // out as three chunks and that the dropped chunk is sent again after the others.
        rx.loader.dropOnce.add(1);
        Progress p = new Progress();
        device.updateFirmware(context, p);
        assertTrue(pump(() -> p.events.contains(100)));
        assertArrayEquals(image, rx.loader.image());
        assertEquals("X7", rx.loader.extCode);
        assertEquals(List.of(0, 1, 2, 1), rx.loader.writes);
        // Progress must never go down: the events, sorted, must equal the events as they came.
        List<Integer> sorted = new ArrayList<>();
        p.events.forEach(e -> sorted.add((Integer) e));
        sorted.sort(null);
        assertEquals(sorted, p.events);
        assertTrue(p.events.contains(30) && p.events.contains(76));
        // The version request carries the serial, model and firmware version taken from the device
        // info.
        JSONObject asked = http.requests.stream().filter(r -> r.path.equals(VERSION)).findFirst().get().json();
        assertEquals(List.of("SN0001", "BDPRTK8X", "1.0.0"),
                List.of(asked.getString("device_sn"), asked.getString("device_type"), asked.getString("version_num")));
    }

    @Test
    public void updateOverBleDevice3L2cap() throws Exception {
        byte[] image = new byte[2500];
        new Random(7).nextBytes(image);
        offer("https://device-service.example/fw/1.1.bin", image);
        // The adapter is switched on so that the LE connect can proceed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        ble = new BleReceiverStandIn("00:11:22:33:44:66", "BDLRTK01", new Nmea(31.24, 121.47, 12.3, 8.7), false);
        shadowOf(ble.device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The device-info sentence this receiver sends, giving the same model, serial and version
        // as the classic receiver.
        ble.deviceLine = Nmea.sentence("PLXDEV,BDPRTK8X,IDSN0001,RTK,Receiver,SN0001,1.0.0,HW1");
        DefaultBleConfig c = new DefaultBleConfig();
        ble.offer(c.getWriteCharUuid(), c.getConfigCharUuid(), c.getNotifyCharUuid(), c.getStatusCharUuid(), c.getServiceUuid()).start();
        device = ScanManager.INSTANCE.getDevice(ble.device);
        device.connect(context);
        // The L2CAP socket is a private field; the test waits for connect to create it and then
        // has the receiver serve it.
        assertTrue(pump(() -> ReflectionHelpers.getField(device, "socket") != null));
        ble.serve(ReflectionHelpers.getField(device, "socket"));
        assertTrue(pump(() -> device.getDeviceInfo() != null));
        ble.loader.dropOnce.add(1);
        Progress p = new Progress();
        device.updateFirmware(context, p);
        assertTrue(pump(() -> p.events.contains(100)));
        assertArrayEquals(image, ble.loader.image());
        assertEquals(List.of(0, 1, 2, 1), ble.loader.writes);
    }

    @Test
    public void errorPaths() throws Exception {
        BluetoothDevice ble = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(ble).setName("WHand12345");
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        Progress unsupported = new Progress();
        // A WHand LE device becomes BleDevice2, which answers with a single upgradeErr and nothing
        // else.
        ScanManager.INSTANCE.getDevice(ble).updateFirmware(context, unsupported);
        assertEquals(List.of(Config.INSTANCE.getUpgradeErr()), unsupported.events);
        assertEquals(Config.INSTANCE.getProgressErrorStr(2), firstEvent()); // no device info yet
        connect();
        // A null answer to the version request gives error 3.
        http.on(VERSION, r -> null);
        assertEquals(Config.INSTANCE.getProgressErrorStr(3), firstEvent());
        // Any code other than 10000 passes the server's message on as the error.
        http.on(VERSION, r -> Answer.json(Map.of("code", 10001, "message", "latest already")));
        assertEquals("latest already", firstEvent());
        http.on(VERSION, r -> Answer.json(Map.of("code", 10000))); // no data
        assertEquals(Config.INSTANCE.getProgressErrorStr(3), firstEvent());
        offer("https://device-service.example/fw/1.1.bin", null);
        assertEquals(Config.INSTANCE.getProgressErrorStr(4), firstEvent());
        offer("https://device-service.example/fw/gone.bin", null); // the download server answers 404
        assertEquals(Config.INSTANCE.getProgressErrorStr(4), firstEvent());

        // The version request is held open while the device disconnects twice. The listener gets
        // error 1 only once, then error 3 when the held request returns null, so a disconnect does
        // not stop an update already waiting on the server.
        CountDownLatch hold = new CountDownLatch(1);
        http.on(VERSION, r -> {
            hold.await();
            return null;
        });
        Progress pending = new Progress();
        device.updateFirmware(context, pending);
        device.disconnect();
        device.disconnect();
        hold.countDown();
        assertTrue(pump(() -> pending.events.size() == 2));
        assertEquals(List.of(Config.INSTANCE.getProgressErrorStr(1), Config.INSTANCE.getProgressErrorStr(3)), pending.events);
    }
}
