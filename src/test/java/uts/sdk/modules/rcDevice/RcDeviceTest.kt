package uts.sdk.modules.rcDevice

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.velvavio.rtk.BluetoothService
import com.velvavio.rtk.handevice
import com.velvavio.rtk.rtkProvider
import io.dcloud.uniapp.IUniError
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import kotlinx.coroutines.Job
import standin.LanlanixReceiverStandIn
import standin.Nmea
import standin.ReceiverStandIn
import standin.ReceiverStandIn.until
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The host's calls in Index.kt (RCDeviceHandlerByJs / RCDeviceDistroy) on the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RcDeviceTest {
    /**
     * Written from callback threads while the test thread filters it, hence the copy-on-write
     * list.
     */
    private val heard = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val peers = ArrayList<ReceiverStandIn>()
    private lateinit var page: Activity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(rtkProvider::class.java)
        page = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(page)
        // All six permissions are granted up front; failureReports denies them for one call and
        // then grants them back.
        shadowOf(page.application).grantPermissions(*PERMISSIONS)
        // Bluetooth is on by default; failureReports turns it off for one call.
        BluetoothAdapter.getDefaultAdapter().enable()
    }

    @After
    fun tearDown() {
        // Read before RCDeviceDistroy, because afterwards the manager may hold no drive to read it
        // from; it is null unless the drive is a LanlaNixDrive.
        val job = link()
        RCDeviceDistroy()
        for (p in peers) p.send("\r\n") // wakes the links' blocked reads
        // job?.isCompleted != false holds when there is no job or it has completed; the wait is
        // not asserted, so a slow end does not fail the test.
        until({ job?.isCompleted != false && Thread.getAllStackTraces().keys.none { it.javaClass.name.endsWith("\$ConnectedThread") } }, 5000)
        for (p in peers) p.stop()
    }

    private fun cb(kind: String) = object : UTSCallback() {
        // Keeps only the first argument; the list's add result is what invoke returns.
        override fun invoke(vararg args: Any?): Any? = heard.add(kind to args[0])
    }

    private fun call(model: String, opt: String = "") = RCDeviceHandlerByJs(RCDeviceOptionJSONObject().also {
        it.type = "positioner"; it.model = model; it.device = "$model-1"; it.opt = opt
        it.connName = if (model == "qxwz") "RTK" else "LTK"
        it.logger = cb("logger"); it.connSuccess = cb("connSuccess"); it.connFail = cb("connFail"); it.data = cb("data")
    })

    /**
     * all gives a kind's first arguments in arrival order, fails gives the connFail error codes as
     * Ints, and logged tells whether any logger payload has the given opt.
     */
    private fun all(kind: String) = heard.filter { it.first == kind }.map { it.second }
    private fun fails() = all("connFail").map { (it as IUniError).errCode.toInt() }
    private fun logged(opt: String) = all("logger").any { (it as UTSJSONObject)["opt"] == opt }
    /**
     * Advances the main looper's clock by ms and runs whatever falls due; with 0 it runs only work
     * that is already due, such as a broadcast just sent.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The tests use this only to see which drive the manager holds, or null.
     */
    private fun drive() = RCDeviceManager.getInstance(RCDeviceOption("", "", "", "", ""))

    /** Starts the model's receiver stand-in on a fresh socket and lets discovery find it. */
    private fun found(model: String): ReceiverStandIn {
        // The data checks compare against these latitude and longitude values to 1e-8.
        val n = Nmea(31.2427966667, 121.4687233333, 12.3, 8.7)
        n.fix = 4
        n.sats.add(intArrayOf(1, 5, 45, 120, 40, 1))
        val addr = "00:11:22:33:44:${"%02X".format(++seq)}"
        ShadowBluetoothDevice.reset() // Robolectric hands out one socket at a time
        val rx = if (model == "qxwz") ReceiverStandIn(addr, "RTK-$seq", n)
        else LanlanixReceiverStandIn(addr, "LTKABC%06d".format(seq), n, "BDPRTK8X")
        peers += rx.start()
        // The broadcast reaches its receivers only when the main looper runs, hence the idle()
        // that follows.
        page.application.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, rx.device))
        idle()
        return rx
    }

    /** The lanlanix link's coroutine, to wait for its end. */
    private fun link() = ((drive() as? LanlaNixDrive)?.device)?.let { ReflectionHelpers.getField<Job?>(it, "job") }

    /** Waits until `connSuccess` has been heard [times] times in all. */
    private fun connected(times: Int = 1) = assertTrue(until({ all("connSuccess").size >= times }, 10000))

    @Test
    fun lanlanixConnectsReportsAndFails() {
        call("lanlanix")
        idle() // the permission answer starts the scan
        val rx = found("lanlanix")
        connected()
        // The success payload carries ret 0 and the device name from the option.
        assertEquals(listOf(0, "lanlanix-1"), (all("connSuccess")[0] as UTSJSONObject).let { listOf(it["ret"], it["device"]) })
        // Needs both an NMEA log entry and at least one data payload before the last payload is
        // read.
        assertTrue(until({ logged("onReceiveNMEA") && all("data").isNotEmpty() }, 10000))
        assertEquals(31.2427966667, JSONObject(all("data").last() as String).getDouble("latitude"), 1e-8)
        // The device stops taking data: the 1 Hz rate command, 5 s after connect, fails.
        shadowOf(rx.device.createRfcommSocketToServiceRecord(ReceiverStandIn.SPP)).outputStreamSink.close()
        // The delayed command runs only once the main looper's clock reaches it; the failure then
        // comes from another thread, hence the poll that follows.
        idle(5000)
        assertTrue(until({ all("connFail").isNotEmpty() }, 10000))
        val err = all("connFail")[0] as IUniError
        assertEquals(listOf(1111, "rc-device-lanlanix", "设备已断开"), listOf(err.errCode, err.errSubject, err.errMsg))
    }

    @Test
    fun qxwzConnectsReportsAndDrops() {
        call("qxwz")
        idle() // the permission answer starts discovery
        val rx = found("qxwz")
        connected()
        assertEquals(listOf(0, "qxwz-1"), (all("connSuccess")[0] as UTSJSONObject).let { listOf(it["ret"], it["device"]) })
        // Waits until a satellite report has been logged.
        assertTrue(until({ logged("onReceiveSatellite") }, 3000))
        idle(1000)
        val pos = JSONObject(all("data").last() as String)
        assertEquals(31.2427966667, pos.getDouble("latitude"), 1e-8)
        // 4 is the n.fix value set in found().
        assertEquals(4, pos.getInt("fixStatus"))
        rx.stop() // the link drops
        assertTrue(until({ 82510005 in fails() }, 10000))
    }

    @Test
    fun disconnectOnTheDriveThatExists() {
        call("lanlanix")
        idle()
        found("lanlanix")
        connected()
        // Taken while the lanlanix drive exists, for use after the disconnect call.
        val job = link()!!
        call("lanlanix", "disconnect")
        // Wakes the link's blocked read so its coroutine can finish.
        peers[0].send("\r\n")
        assertTrue(until({ job.isCompleted }, 5000)) // the link ended
        // A lanlanix disconnect asked for by the host reports no failure.
        assertEquals(listOf<Int>(), fails())
        // Releases the lanlanix drive so that the qxwz call builds its own.
        RCDeviceDistroy()
        call("qxwz")
        idle()
        found("qxwz")
        connected(2) // the qxwz link's own connSuccess, after the lanlanix one
        call("qxwz", "disconnect")
        // The qxwz disconnect takes effect before the call returns.
        assertEquals(BluetoothService.STATE_NONE, handevice.getConnectState())
        assertEquals(listOf(82510005), fails()) // reported as a drop
        val before = all("data").size
        idle(3000)
        assertEquals(before, all("data").size) // the position interval stopped
    }

    @Test
    fun destroyReleasesTheDriveForAnotherModel() {
        call("qxwz")
        idle()
        found("qxwz")
        connected()
        RCDeviceDistroy() // a drop while destroying is no failure
        assertEquals(listOf<Int>(), fails())
        call("lanlanix")
        // After a destroy, a different model gets its new drive at once, before any looper run.
        assertTrue(drive() is LanlaNixDrive)
        RCDeviceDistroy() // before the permission answer: no scan starts after it
        // Running the looper now delivers the pending permission answer, and no discovery may
        // follow it.
        idle()
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering)
    }

    @Test
    fun oneDriveAtATime() {
        call("qxwz")
        call("lanlanix") // handled by the drive that exists
        // The existing RTKDrive handled the lanlanix call, and only one constructor entry was
        // logged.
        assertTrue(drive() is RTKDrive)
        assertEquals(1, all("logger").count { (it as UTSJSONObject)["opt"] == "constructor" })
        RCDeviceDistroy()
        call("other")
        // An unknown model builds no drive.
        assertEquals(null, drive())
    }

    @Test
    fun failureReports() {
        for (model in listOf("qxwz", "lanlanix")) {
            // Cleared for each model, so each round's failures are checked on their own.
            heard.clear()
            call(model)
            // 4999 ms plus the 1 ms below puts the clock exactly at 5 s; no failure may come
            // before that last millisecond.
            idle(4999)
            assertEquals(listOf<Int>(), fails())
            idle(1) // nothing found within 5 s
            RCDeviceDistroy()
            // The call made under denied permissions must fail; the permissions are granted back
            // before the destroy.
            shadowOf(page.application).denyPermissions(*PERMISSIONS)
            call(model)
            idle()
            shadowOf(page.application).grantPermissions(*PERMISSIONS)
            RCDeviceDistroy()
            // With the adapter off the call fails straight away, and the adapter is turned back
            // on.
            BluetoothAdapter.getDefaultAdapter().disable()
            call(model)
            BluetoothAdapter.getDefaultAdapter().enable()
            RCDeviceDistroy()
            idle(6000) // timers of destroyed drives report nothing
            // The codes arrive in the order the causes were set up: nothing found, permissions
            // denied, adapter off.
            assertEquals(listOf(82510006, 82510003, 82510002), fails())
        }
    }

    @Test
    fun sameDriveStartsOverAfterTeardownOrTimeout() {
        call("lanlanix")
        idle()
        (drive() as LanlaNixDrive).Distroy() // torn down, yet still the manager's drive
        idle(5000) // a torn-down drive's timer reports nothing
        call("lanlanix")
        idle(5000) // nothing found: 82510006, and the scan stops
        assertEquals(listOf(82510006), fails())
        call("lanlanix") // the same drive tries again
        idle()
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        found("lanlanix")
        connected()
    }

    companion object {
        /**
         * Shared across test instances, so every test gets fresh addresses and names.
         */
        var seq = 0
        /**
         * Granted in setUp; failureReports denies them and grants them back.
         */
        val PERMISSIONS = arrayOf(
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
        )
    }
}
