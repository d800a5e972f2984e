/*
 * Drives the three BLE device classes (BleDevice, BleDevice3, BleDevice2) end to end against a
 * BleReceiverStandIn that offers the service and characteristic UUIDs taken from each config, and
 * checks the helpers they rest on. Each link test builds its receiver with receiver(), then
 * connects through link(). link() registers the shared DeviceJobsTest.Rec recorder and waits for
 * device info, two locations and an RSSI reading. The test then sends one setting, looks for the
 * command text the receiver got, and ends with dropped(). The fields rec, rssi, rx and device are
 * per-test state, and tearDown releases device and rx whatever the test left behind. The last
 * tests feed the GATT callbacks an empty GATT, disconnect links that never came up, and pin the
 * chunking and JSON reassembly rules.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.os.Looper
import com.lanlanix.device.BleDevice2.Companion.splitIntoChunks
import com.lanlanix.device.device.DeviceInterval
import com.lanlanix.device.listener.RSSIListener
import com.lanlanix.device.listener.RTCMListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.util.ReflectionHelpers
import standin.BleReceiverStandIn
import standin.NtripCasterStandIn
import standin.Nmea
import standin.ReceiverStandIn.until
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The three BLE links against the BLE receiver stand-in, and the chunking rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class BleLinksTest {
    private val context = RuntimeEnvironment.getApplication()
    private val rec = DeviceJobsTest.Rec()
    /**
     * RSSI readings from getRssi callbacks, kept in a CopyOnWriteArrayList because the test thread
     * reads it while polling with until.
     */
    private val rssi = CopyOnWriteArrayList<Int>()
    /**
     * Set by receiver(); stays null in tests that build their own devices, which is why tearDown
     * uses safe calls on both fields.
     */
    private var rx: BleReceiverStandIn? = null
    /**
     * Set by link() as soon as the device exists, so tearDown disconnects it even when a later
     * assertion fails.
     */
    private var device: Device? = null

    @After
    fun tearDown() {
        device?.disconnect()
        rx?.stop()
    }

    private fun receiver(name: String, json: Boolean, uuids: List<UUID>): BleReceiverStandIn {
        // The boolean is true only in bleDevice2Link, whose device reads JSON messages; the other
        // links get NMEA text.
        val r = BleReceiverStandIn("00:11:22:33:44:66", name, DeviceJobsTest.nmea(), json)
        // link() casts what ScanManager.getDevice returns to a BLE class, and that choice rests on
        // this LE type together with the name.
        shadowOf(r.device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        // Identity sentence the receiver answers with: bleDeviceLink reads the model BDPRTK8X from
        // it and bleDevice3Link reads the serial number SN0001.
        r.deviceLine = Nmea.sentence("PLXDEV,BDPRTK8X,IDSN0001,RTK,Receiver,SN0001,1.0.0,HW1")
        // The five UUIDs are positional: write, config, notify, status, service, in the order
        // uuids() builds them. bleDevice2Link passes its own list in that order, with the CCCD in
        // the notify slot. offer returns the receiver, which is kept in rx for tearDown.
        rx = r.offer(uuids[0], uuids[1], uuids[2], uuids[3], uuids[4])
        return r
    }

    private fun uuids(c: BleUuidSource) = listOf(c.writeCharUuid, c.configCharUuid, c.notifyCharUuid, c.statusCharUuid, c.serviceUuid)

    /** Connects through ScanManager's choice and checks what every link must give: state, info, locations, RSSI. */
    private fun link(r: BleReceiverStandIn, rssiWanted: Int, opened: (Device) -> Unit = {}): Device {
        r.start()
        // The class returned comes from ScanManager's choice; a changed choice makes the callers'
        // casts throw ClassCastException.
        val d = ScanManager.getDevice(r.device)
        device = d
        d.registerSatesListener(rec)
        d.registerLocationListener(rec)
        d.setNMEAListener(rec)
        d.connect(context)
        opened(d)
        // Two locations, not one, because the checks below read locations[1].
        assertTrue(until({ rec.info != null && rec.locations.size >= 2 }, 10000))
        // Only true transitions so far; a false would mean the link dropped during setup.
        assertEquals(setOf(true), rec.connection.toSet())
        val l = rec.locations[1]
        // These are the coordinates given to DeviceJobsTest.nmea(), so they must survive
        // formatting into sentences and parsing back to within 1e-7 degrees.
        assertEquals(31.2427966667, l.latitude, 1e-7)
        assertEquals(121.4687233333, l.longitude, 1e-7)
        assertEquals(12.3, l.altitude, 1e-6)
        assertTrue(rec.nmea.any { it.startsWith("\$GNGGA") })
        d.getRssi(object : RSSIListener {
            override fun onRSSIReceiver(rssi: Int) {
                this@BleLinksTest.rssi.add(rssi)
            }
        })
        assertTrue(until({ rssi.isNotEmpty() }, 3000))
        // rssiWanted is -62 for the NMEA-speaking links and 0 for BleDevice2.
        assertEquals(rssiWanted, rssi[0])
        return d
    }

    /** The RTCM frames the phone hears from the receiver, with their types. */
    private fun rtcmFrom(d: Device) = CopyOnWriteArrayList<Pair<IntArray, ByteArray>>().also { frames ->
        d.registerRTCMAListener(object : RTCMListener {
            override fun onRTCMReceiver(type: IntArray, byteArray: ByteArray) {
                // type holds the RTCM message numbers found in the frame, for example [1005] for
                // the station frame in bleDevice2Link.
                frames.add(type to byteArray)
            }

            override fun onSFRReceiver(byteArray: ByteArray) {}
        })
    }

    /** The receiver drops the link: the state listener hears it and nothing more arrives. */
    private fun dropped(r: BleReceiverStandIn) {
        r.drop()
        // last() is the newest state, so this waits for a false after the drop.
        assertTrue(until({ !rec.connection.last() }, 3000))
        // Exactly one false: a second disconnect report from the same drop fails here.
        assertEquals(1, rec.connection.count { !it })
        // The newest GATT client the device opened must end up closed, not just disconnected.
        assertTrue(until({ shadowOf(shadowOf(r.device).bluetoothGatts.last()).isClosed }, 1000))
        val n = rec.locations.size
        // After the drop no location may arrive within 500 ms.
        assertFalse(until({ rec.locations.size > n }, 500))
    }

    @Test
    fun bleDeviceLink() {
        val r = receiver("RTK-BLE01", false, uuids(GenericBleConfig()))
        val d = link(r, -62) as BleDevice
        assertEquals("BDPRTK8X", rec.info!!.model)
        // Turning GGA off must reach the receiver as a $PLXCFG,NMEA line; startsWith skips the
        // checksum after the '*'.
        d.setNMEAEnable(NMEA.GGA, false)
        assertTrue(until({ r.commands.any { it.startsWith("\$PLXCFG,NMEA,**GGA,0*") } }, 3000))
        dropped(r)
    }

    @Test
    fun bleDevice3Link() {
        val r = receiver("BDLRTK01", false, uuids(DefaultBleConfig()))
        // With phy2m off the link must still deliver everything link() checks.
        r.phy2m = false
        val d = link(r, -62) as BleDevice3
        assertEquals("SN0001", rec.info!!.serialNumber)
        d.setNMEAEnable(NMEA.GSV, true)
        assertTrue(until({ r.commands.any { it.startsWith("\$PLXCFG,NMEA,**GSV,1*") } }, 3000))
        dropped(r)
    }

    @Test
    fun bleDevice3OverL2cap() {
        val r = receiver("BDLRTK01", false, uuids(DefaultBleConfig()))
        // Only this test turns the adapter on, for the L2CAP socket path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val d = link(r, -62) {
            // Waits until the device has filled its private socket field, then hands that socket
            // to the receiver so both ends use it.
            assertTrue(until({ ReflectionHelpers.getField<BluetoothSocket?>(it, "socket") != null }, 3000))
            r.serve(ReflectionHelpers.getField(it, "socket"))
        }
        d.setNMEAEnable(NMEA.GGA, true)
        assertTrue(until({ r.commands.any { it.startsWith("\$PLXCFG,NMEA,**GGA,1*") } }, 3000))
        // Corrections from a caster are written to the receiver, not looped back as RTCM from it.
        val frames = rtcmFrom(d)
        // The RTCM 1077 frame the caster will stream.
        val msm = NtripCasterStandIn.rtcm(1077, 60)
        NtripCasterStandIn("MP", "user", "pw", standin.DeviceLibrary.setLocation(30.5, 120.25, 15.0), msm).use { caster ->
            d.setAccount("127.0.0.1", caster.port(), "user", "pw", "MP")
            // ISO-8859-1 maps each byte to one char, so contains() on these strings is a
            // byte-sequence search.
            val bytes = { b: ByteArray -> String(b, Charsets.ISO_8859_1) }
            // Passes once the caster's station position has reached the device and the frame bytes
            // appear in what the receiver got.
            assertTrue(until({ d.getStationLocation() != null && bytes(r.received()).contains(bytes(msm)) }, 10000))
            // Compared as lists of lists because IntArray equality is by identity.
            assertEquals(listOf<List<Int>>(), frames.map { it.first.toList() })
        }
        dropped(r)
    }

    @Test
    fun bleDevice2Link() {
        // Expands a 16-bit short form into a full UUID on the Bluetooth base UUID.
        val ffe = { n: String -> UUID.fromString("0000$n-0000-1000-8000-00805f9b34fb") }
        val r = receiver("WHand-01", true, listOf(ffe("ffe0"), ffe("ffe4"), BleReceiverStandIn.CCCD, ffe("ffe5"), ffe("ffe9")))
        val d = link(r, 0) as BleDevice2
        assertEquals("WHand", rec.info!!.model)
        // Power 80 and a z acceleration equal to 9.8 within 1e-4 after scaling both come from the
        // JSON messages this receiver sends.
        assertEquals(80, rec.locations[1].power)
        assertEquals(1f, rec.locations[1].accXYZ[2] / 9.8f, 1e-4f)
        d.setInterval(DeviceInterval.HZ_5)
        // The interval goes out as a hex payload in a $D, frame; only the prefix is compared.
        assertTrue(until({ r.commands.any { it.startsWith("\$D,b562068a0a") } }, 3000))
        d.setLaserState(true)
        assertTrue(until({ r.commands.contains("\$C,L,1") }, 3000))
        val frames = rtcmFrom(d)
        // Stops the periodic epochs so the location count taken below stays steady.
        r.streaming = false
        val frame = standin.DeviceLibrary.setLocation(31.0, 121.0, 10.0)
        r.rtcm(frame) // parsed after any epoch still on its way: the stream is quiet once it is heard
        assertTrue(until({ frames.isNotEmpty() }, 3000))
        // Runs the callbacks posted to the main looper before the location count is taken.
        shadowOf(Looper.getMainLooper()).idle()
        val n = rec.locations.size
        // A JSON message carrying btid and pswd must not turn into a location, so n must still
        // match afterwards.
        r.message("{\"btid\":\"WHand-01\",\"pswd\":\"123456\"}")
        r.rtcm(frame)
        // A second frame arriving also shows that the JSON message in between did not upset RTCM
        // parsing.
        assertTrue(until({ frames.size == 2 }, 3000))
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(intArrayOf(1005), frames[1].first)
        assertArrayEquals(frame, frames[1].second)
        assertEquals(n, rec.locations.size)
        d.onDataReceived(frame) // corrections for the receiver go as hex in "$D," frames
        // Two lowercase hex digits per byte; a negative byte such as -1 formats as ff.
        val hex = frame.joinToString("") { "%02x".format(it) }
        assertTrue(until({ r.commands.contains("\$D,$hex") }, 3000))
        // Streaming resumes before dropped(), so its check that locations stop after the drop has
        // locations to stop.
        r.streaming = true
        dropped(r)
    }

    /** A peer with no name and none of the services: named "" and left alone, where it crashed. */
    @Test
    fun unnamedPeerWithoutServices() {
        val b = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")
        val gatt = ShadowBluetoothGatt.newInstance(b)
        // Every device class built on a peer whose name was never set.
        val devices = listOf(BleDevice(b, GenericBleConfig()), BleDevice2(b), BleDevice3(b, DefaultBleConfig()), BluetoothDeviceConnection(b))
        // A missing name comes out as an empty string, not null.
        assertEquals(listOf("", "", "", ""), devices.map { it.name })
        // Each callback gets a GATT with no services and must return without throwing.
        GattCallbackHandler(devices[0] as BleDevice).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
        BleGattCallback(devices[2] as BleDevice3).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
        GattCallback(devices[1] as BleDevice2).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
        // A connected state with no services still produces device info, with an empty deviceID.
        GattCallback(devices[1] as BleDevice2).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertEquals("", devices[1].deviceInfo!!.deviceID)
    }

    /** Disconnecting a link that never came up (peer out of reach) releases its GATT client. */
    @Test
    fun disconnectClosesGatt() {
        val b = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:78")
        // This peer never answers, so each disconnect runs on a connection that never completed.
        for (d in listOf(BleDevice(b, GenericBleConfig()), BleDevice2(b), BleDevice3(b, DefaultBleConfig()))) {
            d.connect(context)
            d.disconnect()
            // Each loop round opens one more client, so last() is the one this round's connect()
            // created.
            assertTrue(shadowOf(shadowOf(b).bluetoothGatts.last()).isClosed)
        }
    }

    @Test
    fun chunkingRules() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Values 0..449 wrap mod 256, so a chunk placed out of order changes the joined content.
        val bytes = ByteArray(450) { it.toByte() }
        // BleDevice: pieces of the config's size, the last one shorter
        val ble = BleDevice(adapter.getRemoteDevice("00:11:22:33:44:01"), GenericBleConfig())
        // 45 bytes at GenericBleConfig's size 20 give 20 + 20 + 5.
        assertEquals(listOf(20, 20, 5), ble.splitIntoChunks(bytes.copyOf(45)).map { it.size })
        // Empty input gives no chunks, not one empty chunk.
        assertTrue(ble.splitIntoChunks(ByteArray(0)).isEmpty())
        // BleDevice3: the same rule with its own config
        val ble3 = BleDevice3(adapter.getRemoteDevice("00:11:22:33:44:03"), DefaultBleConfig())
        val parts = BleGattCallback(ble3).splitIntoChunks(bytes)
        // 450 bytes at DefaultBleConfig's size 210 give 210 + 210 + 30.
        assertEquals(listOf(210, 210, 30), parts.map { it.size })
        assertArrayEquals(bytes, parts.reduce { a, b -> a + b })
        // BleDevice2: fixed 204-byte "$D," frames, zero-padded before the newline
        val ble2 = BleDevice2(adapter.getRemoteDevice("00:11:22:33:44:02"))
        val frames = ble2.splitIntoChunks(bytes)
        // Each frame is "$D," (3 bytes) + 200 data bytes + newline = 204, so 450 bytes need three
        // frames and the last carries 50.
        assertEquals(listOf(204, 204, 204), frames.map { it.size })
        for (f in frames) {
            assertEquals("\$D,", String(f, 0, 3))
            assertEquals('\n'.code.toByte(), f[203])
        }
        // The third frame holds input bytes 400..449 at offsets 3..52.
        assertArrayEquals(bytes.copyOfRange(400, 450), frames[2].copyOfRange(3, 53))
        // Offsets 53..202 are zero padding up to the newline at 203.
        assertTrue(frames[2].copyOfRange(53, 203).all { it == 0.toByte() })
        // LocationParser: a "}" before any "{" drops that text; a message split over notifications waits for its "}"
        ble2.registerLocationListener(rec)
        val gga = DeviceJobsTest.nmea().gga().trim()
        // The checks below read STA 55 as power and 0.02 as accuracy from this message.
        val msg = "{\"NEMA\":\"$gga\",\"GCC\":\"0,0,65536\",\"STA\":\"55\",\"LOC\":\"9,20,30\"}"
        // Capacity 5 holds all four pieces, so trySendBlocking never waits for the parser.
        val channel = Channel<String>(5)
        // The parser reads the channel on an IO coroutine and reports locations through ble2's
        // listeners.
        CoroutineScope(Dispatchers.IO).launch { LocationParser(channel, ble2, GattCallback(ble2)).run(this) }
        // Pieces in order: a tail with '}' before any '{', which is dropped; msg up to index 40;
        // the rest of msg joined to the first 9 characters of a second copy; then that copy's
        // remainder. Together they give two whole messages.
        for (s in listOf("\"GCC\":\"1,2,3\"}", msg.substring(0, 40), msg.substring(40) + msg.substring(0, 9), msg.substring(9)))
            channel.trySendBlocking(s)
        assertTrue(until({ rec.locations.size == 2 }, 3000))
        // No third location may appear, so the leading fragment produced nothing.
        assertFalse(until({ rec.locations.size > 2 }, 300))
        assertEquals(55, rec.locations[0].power)
        assertEquals(0.02f, rec.locations[1].accuracy, 1e-6f)
        // Closing the channel ends the parser's loop.
        channel.close()
    }
}
