/*
 * Checks the device layer's decision rules without a live link: which names pass the scan filter,
 * which class a Bluetooth device becomes, which correction controller a model gets, which of two
 * correction tasks wins, how rates are counted, and how account and satellite callbacks decode
 * their input. Every device comes from remote, so each test gets fresh addresses. Results posted
 * to the main looper only show up after the looper is idled, which is why several tests idle it
 * before asserting.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.util.Base64
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.DeviceNtripAccount
import com.lanlanix.device.bean.SatelliteInfo
import com.lanlanix.device.listener.DeviceStatesListener
import com.lanlanix.device.listener.SatelliteListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the device SDK's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    /**
     * Last byte of the next device address; starting at 10 keeps it two digits, so each address
     * stays well formed up to 99.
     */
    private var next = 10

    /**
     * A new address on every call keeps the name and type set on one shadowed device from leaking
     * into another.
     */
    private fun remote(name: String?, type: Int): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:${next++}").also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
        }

    /**
     * A classic-link device with a name that passes the filter; the tests using it only touch
     * in-memory state, never a socket.
     */
    private fun classic() = BluetoothDeviceConnection(remote("BDPABC123456", BluetoothDevice.DEVICE_TYPE_CLASSIC))

    @Test
    fun checkDeviceNameMatchesWholeNames() {
        // The bad names show that the whole name must match, case included: a wrong prefix, one
        // digit too few or too many, a leading character, lower case, ZTSZ with four digits,
        // lower-case hex after Tv511u- and WHand with seven digits all fail.
        val good = listOf("BDPABC123456", "BDMXYZ000001", "LTKABC123456", "LSGABC123456", "ZTSZ12345", "WHand123456",
            "D30SP_AB12CD", "Woncan0A1B2C", "Tv511u-0123ABCD")
        val bad = listOf(null, "", "BDXABC123456", "BDPABC12345", "BDPABC1234567", "xBDPABC123456", "bdpabc123456",
            "ZTSZ1234", "Tv511u-0123abcd", "WHand1234567")
        // Both lists are checked in one assert, so a failure shows every mismatch at once.
        assertEquals(good.map { true } + bad.map { false }, (good + bad).map { ScanManager.checkDeviceName(it) })
    }

    @Test
    fun getDevicePicksClassByTypeAndName() {
        val le = BluetoothDevice.DEVICE_TYPE_LE
        val picks = listOf(
            remote("BDLABC123456", le), remote("LanlanixBLE01", le), remote("WHand12345", le), remote("ZTSZ12345", le),
            remote("Tv511u-0123ABCD", le), remote("Woncan0A1B2C", le), remote("bdlabc123456", le),
            remote("BDLABC123456", BluetoothDevice.DEVICE_TYPE_DUAL), remote("WHand12345", BluetoothDevice.DEVICE_TYPE_UNKNOWN),
            remote(null, le),
        ).map { ScanManager.getDevice(it) }
        // The Bluetooth type is decided first: dual and unknown types give the classic connection
        // whatever the name. Among LE devices, a BDL name or the second name gives BleDevice3;
        // WHand, ZTSZ and Tv511u give BleDevice2; Woncan, the lower-case name and a null name fall
        // back to BleDevice.
        assertEquals(listOf(BleDevice3::class, BleDevice3::class, BleDevice2::class, BleDevice2::class, BleDevice2::class,
            BleDevice::class, BleDevice::class, BluetoothDeviceConnection::class, BluetoothDeviceConnection::class, BleDevice::class),
            picks.map { it::class })
        // The Woncan BleDevice gets GenericBleConfig, while BleDevice3 carries DefaultBleConfig as
        // its settings.
        assertEquals(GenericBleConfig::class, (picks[5] as BleDevice).config::class)
        assertEquals(DefaultBleConfig::class, (picks[0] as BleDevice3).settings::class)
    }

    @Test
    fun initProtocolPicksControllerBySeventhDigitOnce() {
        val d = classic()
        d.initProtocol()
        assertNull(d.rtcmController) // no device info yet
        d.deviceInfo = DeviceInfo("BDP12", "id", "", "", "sn", "", "")
        d.initProtocol()
        assertNull(d.rtcmController) // model too short: a later call tries again
        // The model BDPRTK plus a digit puts that digit seventh. The controller is cleared before
        // each pass because initProtocol keeps one once set: digits 0, 3, 5 and 6 give
        // OnlineEphemerisSource, 1 and 4 RtcmSettingsImpl, 2 JniGnssController, 7 Model7Protocol,
        // and 8 and 9 NmeaRtcmController.
        val picked = (0..9).map {
            d.rtcmController = null
            d.deviceInfo = d.deviceInfo!!.copy(model = "BDPRTK$it")
            d.initProtocol()
            d.rtcmController!!::class
        }
        assertEquals(listOf(OnlineEphemerisSource::class, RtcmSettingsImpl::class, JniGnssController::class,
            OnlineEphemerisSource::class, RtcmSettingsImpl::class, OnlineEphemerisSource::class, OnlineEphemerisSource::class,
            Model7Protocol::class, NmeaRtcmController::class, NmeaRtcmController::class), picked)
        // Digit 1 would pick RtcmSettingsImpl, but because a controller is already set it is not
        // replaced.
        d.deviceInfo = d.deviceInfo!!.copy(model = "BDPRTK1")
        d.initProtocol()
        assertEquals(NmeaRtcmController::class, d.rtcmController!!::class) // kept once set
    }

    /**
     * key is the task's sort key; every task shares the host, port and mount point, and the
     * trailing callback does nothing.
     */
    private fun ntrip(key: Int) = NtripClient("caster.example", 2101, "a", "b", "MP", key, null) {}

    @Test
    fun attachDiffKeepsHigherSortKey() {
        val d = classic()
        val errors = mutableListOf<Int>()
        d.registerLocationListener(object : com.lanlanix.device.listener.WLocationListener {
            override fun onReceiveLocation(location: com.lanlanix.device.bean.WLocation) {}
            override fun onError(errCode: Int, message: String) { errors.add(errCode) }
        })
        val first = ntrip(50)
        d.attachDiff(first)
        assertSame(first, d.diffTask)
        val lower = ntrip(10)
        d.attachDiff(lower)
        assertSame(first, d.diffTask)
        assertEquals("", lower.ip) // cancelled
        val tie = ntrip(50)
        d.attachDiff(tie)
        assertSame(tie, d.diffTask)
        assertEquals("", first.ip) // the replaced task is stopped
        val higher = ntrip(99)
        d.attachDiff(higher)
        assertSame(higher, d.diffTask)
        d.accountBusy = true
        val busy = ntrip(1)
        d.attachDiff(busy)
        // The busy error is posted to the main looper, so errors stays empty until the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2101), errors)
        assertEquals("caster.example", busy.ip) // reported, not cancelled
        assertSame(higher, d.diffTask)
    }

    @Test
    fun ratesAreCountedPerSecondAfterTheFirstChunk() {
        val d = classic()
        val data = mutableListOf<Int>()
        val diff = mutableListOf<Int>()
        d.registerDataRate({ data.add(it) }, { diff.add(it) })
        val start = System.currentTimeMillis()
        d.updateRate(500) // opens the window
        d.onRawData(ByteArray(700)) // opens the window, bytes still handed on
        d.updateRate(100)
        d.onRawData(ByteArray(300))
        assertEquals(listOf<Int>(), data + diff)
        // Waiting just over one second makes the next call of each method close its window and
        // report.
        Thread.sleep(1050)
        d.updateRate(1000)
        d.onRawData(ByteArray(1000))
        // most is the longest the window could have lasted, so each rate must lie between bytes ×
        // 1000 / most and bytes × 1000 / 1050.
        val most = System.currentTimeMillis() - start
        assertEquals(1, data.size)
        assertEquals(1, diff.size)
        assertEquals(true, data[0] in 1100 * 1000 / most..1100 * 1000 / 1050) // 100 + 1000 over the window
        assertEquals(true, diff[0] in 1300 * 1000 / most..1300 * 1000 / 1050) // 300 + 1000: the first chunk not counted
    }

    @Test
    fun accountDecoding() {
        val d = classic()
        val accounts = mutableListOf<DeviceNtripAccount>()
        d.registerSatesListener(object : DeviceStatesListener() {
            override fun onDeviceAccountChange(account: DeviceNtripAccount) { accounts.add(account) }
        })
        val h = DeviceEventHandler(d, null)
        // The credentials arrive as Base64 of account:password. Only "user:pw" yields both parts.
        // "user:" and "a:b:c" yield two empty strings, ":pw" keeps the password with an empty
        // account, and an empty string with mode 0 yields empty parts. The mode is always passed
        // on unchanged.
        for (plain in listOf("user:pw", "user:", "a:b:c", ":pw")) {
            h.onAccountReceive("caster.example", 2101, Base64.encodeToString(plain.toByteArray(), Base64.NO_WRAP), "MP", 2)
        }
        h.onAccountReceive("caster.example", 2101, "", "MP", 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("user" to "pw", "" to "", "" to "", "" to "pw", "" to ""), accounts.map { it.account to it.password })
        assertEquals(listOf(2, 2, 2, 2, 0), accounts.map { it.mode })
    }

    @Test
    fun satelliteRecords() {
        val d = classic()
        val h = DeviceEventHandler(d, null)
        h.onSatelliteReceive(listOf(intArrayOf(0, 1, 1, 10, 20, 5, 40, 1))) // no listener: nothing parsed
        val lists = mutableListOf<List<SatelliteInfo>>()
        d.registerSatelliteListener(object : SatelliteListener {
            override fun onReceiveSatellite(satelliteList: List<SatelliteInfo>) { lists.add(satelliteList) }
        })
        // Each record holds six header values, then count SNRs, then count signal codes, so its
        // length must be 6 + 2 × count. The GPS record gives 40 and 35 for two codes that both map
        // to L1, and the last record claims two signals in eight values. An unknown system still
        // gives an entry, with an empty system name.
        h.onSatelliteReceive(listOf(
            intArrayOf(0, 3, 1, 45, 120, 5, 40, 35, 30, 1, 2, 6), // GPS: L1 twice (largest kept), L2
            intArrayOf(2, 2, 0, 30, 200, 11, 38, 33, 7, 4), // Galileo: E1, E6
            intArrayOf(4, 1, 0, 60, 10, 21, 44, 99), // BDS, unmapped signal
            intArrayOf(9, 1, 0, 1, 2, 3, 4, 1), // unknown system
            intArrayOf(1, 2, 1, 10, 20, 3, 40, 1), // wrong size: skipped
        ))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(
            SatelliteInfo("G", true, mapOf("L1" to 40, "L2" to 30), 45, 120, 5),
            SatelliteInfo("E", false, mapOf("E1" to 38, "E6" to 33), 30, 200, 11),
            SatelliteInfo("C", false, mapOf("UNKNOW" to 44), 60, 10, 21),
            SatelliteInfo("", false, mapOf("UNKNOW" to 4), 1, 2, 3),
        ), lists.single())
    }
}
