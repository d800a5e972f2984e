package uts.sdk.modules.rcDevice

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.velvavio.rtk.rtkProvider
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import standin.LanlanixReceiverStandIn
import standin.Nmea
import standin.ReceiverStandIn

/** Plays the uni-app host: loads the rcDevice plug-in on a page and calls it for each model as the JS side would. */
@RunWith(RobolectricTestRunner::class)
class RcDeviceExample {
    /**
     * Written by the connSuccess callback and read by the polling lambda on the test thread, so
     * the write must be visible across threads.
     */
    @Volatile
    private var connected = false

    private fun printing(what: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            // Any call to a connSuccess callback counts, whatever its arguments.
            if (what.endsWith("connSuccess")) connected = true
            // String arguments print as they are and any other value goes through JSON.stringify.
            println("$what ${args[0] as? String ?: JSON.stringify(args[0])}")
            return null
        }
    }

    private fun option(model: String, opt: String) = RCDeviceOptionJSONObject().also {
        it.type = "positioner"; it.model = model; it.device = "my-$model"; it.opt = opt
        it.connName = if (model == "qxwz") "RTK" else "LTK"
        it.logger = printing("$model logger"); it.connSuccess = printing("$model connSuccess")
        it.connFail = printing("$model connFail"); it.data = printing("$model data")
    }

    @Test
    fun run() {
        // Registers rtkProvider so content-provider lookups by the plug-in resolve inside the
        // test.
        Robolectric.setupContentProvider(rtkProvider::class.java)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Gives the plug-in this activity as its page.
        UTSAndroid.setUniActivity(page)
        // The user switches Bluetooth on and grants what the plug-in asks for.
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(page.application).grantPermissions(
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
        )
        for (model in listOf("lanlanix", "qxwz")) {
            // A positioner near by, sending a position once a second.
            val nmea = Nmea(31.2427966667, 121.4687233333, 12.3, 8.7)
            nmea.fix = 4
            nmea.sats.add(intArrayOf(4, 21, 60, 200, 44, 1))
            ShadowBluetoothDevice.reset() // Robolectric hands out one Bluetooth socket at a time
            val peer = if (model == "qxwz") ReceiverStandIn("00:11:22:33:44:02", "RTK-0002", nmea)
            else LanlanixReceiverStandIn("00:11:22:33:44:01", "LTKABC000001", nmea, "BDPRTK8X")
            peer.periodMs = 1000
            peer.start()
            // Cleared each round so the second model waits for its own connSuccess, not the first
            // model's.
            connected = false
            println("== $model: connect")
            RCDeviceHandlerByJs(option(model, ""))
            ShadowLooper.idleMainLooper() // the permission answer starts the scan
            // Discovery finds the positioner.
            page.application.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer.device))
            // Polls for up to 10000 ms until a connSuccess callback has set the flag.
            ReceiverStandIn.until({ connected }, 10000)
            // The condition never holds, so this simply waits the full 2500 ms.
            ReceiverStandIn.until({ false }, 2500) // positions for a while
            // Runs main-looper work posted for up to two seconds of clock time, so callbacks the
            // plug-in queued on the main thread are delivered.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            println("== $model: disconnect")
            RCDeviceHandlerByJs(option(model, "disconnect"))
            peer.send("\r\n") // the link's read returns and ends
            ReceiverStandIn.until({ false }, 500)
            println("== $model: destroy")
            RCDeviceDistroyByJs()
            peer.stop()
        }
    }
}
