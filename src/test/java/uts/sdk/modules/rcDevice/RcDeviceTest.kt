package uts.sdk.modules.rcDevice

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.velvavio.rtk.handevice
import com.velvavio.rtk.rtkProvider
import io.dcloud.uniapp.IUniError
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Nmea
import standin.ReceiverStandIn
import standin.ReceiverStandIn.until
import standin.SleepingSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** J1–J5: the host's calls in Index.kt (RCDeviceHandlerByJs / RCDeviceDistroy) on the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SleepingSystemClock::class])
class RcDeviceTest {
    private val heard = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val peers = ArrayList<ReceiverStandIn>()
    private lateinit var page: Activity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(rtkProvider::class.java)
        page = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(page)
        shadowOf(page.application).grantPermissions(*PERMISSIONS)
        BluetoothAdapter.getDefaultAdapter().enable()
    }

    @After
    fun tearDown() {
        RCDeviceDistroy()
        for (p in peers) {
            p.send("\r\n")
            p.stop()
        }
        until({ Thread.getAllStackTraces().keys.none { it.javaClass.name.endsWith("\$ConnectedThread") } }, 3000)
    }

    private fun cb(kind: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = heard.add(kind to args[0])
    }

    private fun call(model: String, opt: String = "") = RCDeviceHandlerByJs(RCDeviceOptionJSONObject().also {
        it.type = "positioner"; it.model = model; it.device = "$model-1"; it.opt = opt
        it.connName = if (model == "qxwz") "RTK" else "LTK"
        it.logger = cb("logger"); it.connSuccess = cb("connSuccess"); it.connFail = cb("connFail"); it.data = cb("data")
    })

    private fun all(kind: String) = heard.filter { it.first == kind }.map { it.second }
    private fun fails() = all("connFail").map { (it as IUniError).errCode.toInt() }
    private fun logged(opt: String) = all("logger").any { (it as UTSJSONObject)["opt"] == opt }
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun drive() = RCDeviceManager.getInstance(RCDeviceOption("", "", "", "", ""))

    /** Starts a receiver stand-in (the qxwz dialect) and lets discovery find it. */
    private fun rtkFound(): ReceiverStandIn {
        val n = Nmea(31.25, 121.5, 12.3, 8.7)
        n.fix = 4
        n.sats.add(intArrayOf(1, 5, 45, 120, 40, 1))
        val rx = ReceiverStandIn("00:11:22:33:44:${"%02X".format(++seq)}", "RTK-$seq", n).start()
        peers += rx
        found(rx.device)
        return rx
    }

    private fun found(device: BluetoothDevice) {
        page.application.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
    }

    private fun connected() = assertTrue(until({ all("connSuccess").isNotEmpty() }, 5000))

    @Test
    fun j2_qxwzConnectsReportsAndDrops() {
        call("qxwz")
        idle() // the permission answer starts discovery
        val rx = rtkFound()
        connected()
        assertEquals(listOf(0, "qxwz-1"), (all("connSuccess")[0] as UTSJSONObject).let { listOf(it["ret"], it["device"]) })
        assertTrue(until({ logged("onReceiveSatellite") }, 3000))
        idle(1000)
        val pos = JSONObject(all("data").last() as String)
        assertEquals(31.25, pos.getDouble("latitude"), 1e-7)
        assertEquals(4, pos.getInt("fixStatus"))
        rx.stop() // the link drops
        assertTrue(until({ 82510005 in fails() }, 5000))
    }

    @Test
    fun j3_disconnectOnTheDriveThatExists() {
        call("qxwz")
        idle()
        rtkFound()
        connected()
        call("qxwz", "disconnect")
        assertEquals(0, handevice.getConnectState())
        assertEquals(listOf(82510005), fails())
        val before = all("data").size
        idle(3000)
        assertEquals(before, all("data").size) // the position interval stopped
    }

    @Test
    fun j4_destroyReleasesTheDriveForAnotherModel() {
        call("qxwz")
        idle()
        rtkFound()
        connected()
        RCDeviceDistroy() // a drop while destroying is no failure
        assertEquals(listOf<Int>(), fails())
        call("lanlanix")
        assertTrue(drive() is LanlaNixDrive)
    }

    @Test
    fun oneDriveAtATime() {
        call("qxwz")
        call("lanlanix") // handled by the drive that exists
        assertTrue(drive() is RTKDrive)
        assertEquals(1, all("logger").count { (it as UTSJSONObject)["opt"] == "constructor" })
        RCDeviceDistroy()
        call("other")
        assertEquals(null, drive())
    }

    @Test
    fun j5_failureReports() {
        for (model in listOf("qxwz", "lanlanix")) {
            heard.clear()
            call(model)
            idle(4999)
            assertEquals(listOf<Int>(), fails())
            idle(1) // nothing found within 5 s
            RCDeviceDistroy()
            shadowOf(page.application).denyPermissions(*PERMISSIONS)
            call(model)
            idle()
            shadowOf(page.application).grantPermissions(*PERMISSIONS)
            RCDeviceDistroy()
            BluetoothAdapter.getDefaultAdapter().disable()
            call(model)
            BluetoothAdapter.getDefaultAdapter().enable()
            RCDeviceDistroy()
            idle(6000) // timers of destroyed drives report nothing
            assertEquals(listOf(82510006, 82510003, 82510002), fails())
        }
    }

    companion object {
        var seq = 0
        val PERMISSIONS = arrayOf(
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
        )
    }
}
