/*
 * Checks how a device on the classic link gets RTK corrections: from an NTRIP caster set directly,
 * from an account handed out by the package server, from a service-key source, and from ephemeris
 * downloads. It also checks how faults turn into error codes on the location listener. Each test
 * shares the http server installed for the instance and a local caster. connect() starts a
 * receiver for a model and waits for device info, and errors collects every onError pair. noSource
 * runs first, so package requests answer code 200 with no data until serve() installs an encrypted
 * source. tearDown releases the device, receiver, caster and HTTP server and clears the caster
 * system property.
 */
package com.lanlanix.device

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.content.Context
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.bean.WLocation
import com.lanlanix.device.listener.WLocationListener
import com.lanlanix.device.util.EphemerisUtil
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DeviceLibrary
import standin.HttpStandIn
import standin.HttpStandIn.Answer
import standin.LanlanixReceiverStandIn
import standin.NtripCasterStandIn
import standin.ReceiverStandIn.until

/** Corrections into a device over the classic link, against the caster and HTTP stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CorrectionJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val errors = CopyOnWriteArrayList<Pair<Int, String>>()
    /**
     * Station position the caster reports; setAccountThroughCaster reads it back through
     * getStationLocation.
     */
    private val station = DeviceLibrary.setLocation(30.5, 120.25, 15.0)
    /**
     * RTCM 1074 frame the caster streams; received(msm) finds it in what the receiver got.
     */
    private val msm = NtripCasterStandIn.rtcm(1074, 60)
    private val http = HttpStandIn().install()
    private val caster = NtripCasterStandIn("MP", "user", "pw", station, msm)
    /**
     * Not every test calls connect(), so tearDown checks isInitialized before touching rx or
     * device.
     */
    private lateinit var rx: LanlanixReceiverStandIn
    private lateinit var device: BaseDeviceController

    @Before
    fun noSource() {
        // Default answer: code 200 without data, which leaves the device without a source.
        http.on(PACKAGE) { Answer.json(mapOf("code" to 200)) }
    }

    @After
    fun tearDown() {
        if (::device.isInitialized) device.disconnect()
        if (::rx.isInitialized) rx.stop()
        caster.close()
        http.close()
        // Only resetAccountWithServiceKeyAndErrorAnswer sets this property; clearing it keeps it
        // out of later tests in the same JVM.
        System.clearProperty("melvelia.caster")
    }

    private fun connect(model: String) {
        rx = LanlanixReceiverStandIn("00:11:22:33:44:55", "BDPABC123456", DeviceJobsTest.nmea(), model).also { it.start() }
        // The cast gives access to diffTask, resetAccount and setCoordinateSystem, which the tests
        // use.
        device = ScanManager.getDevice(context, "00:11:22:33:44:55") as BaseDeviceController
        device.registerLocationListener(object : WLocationListener {
            override fun onReceiveLocation(location: WLocation) {}
            override fun onError(errCode: Int, message: String) { errors.add(errCode to message) }
        })
        device.connect(context)
        assertTrue(until({ device.deviceInfo != null }, WAIT))
    }

    /**
     * ISO-8859-1 keeps each byte as one char, so this is a byte-sequence search over everything
     * the receiver got.
     */
    private fun received(b: ByteArray) = String(rx.received(), Charsets.ISO_8859_1).contains(String(b, Charsets.ISO_8859_1))

    /** The package server hands out source (JSON) for the device, encrypted with the request's random number. */
    private fun serve(source: String) = http.on(PACKAGE) {
        // The answer is encrypted with the random_number from the request body. An answer keyed to
        // another number yields error 2001, as packageAnswersAttachBdpaKeyAndReportFaults shows.
        Answer.json(mapOf("code" to 200, "data" to HttpStandIn.aes(source, it.json().getString("random_number"))))
    }

    @Test
    fun setAccountThroughCaster() {
        connect("BDPRTK8X")
        val rates = IntArray(2)
        // Two rate callbacks; both must report a positive value before the wait below ends.
        device.registerDataRate({ rates[0] = it }, { rates[1] = it })
        val start = System.currentTimeMillis()
        device.setAccount("127.0.0.1", caster.port(), "user", "pw", "MP")
        // isUseCors is already true right after setAccount, before any data has flowed.
        assertTrue(device.isUseCors())
        assertTrue(until({ rates.all { it > 0 } && device.getStationLocation() != null && received(msm) }, WAIT))
        val s = device.getStationLocation()!!
        assertEquals(30.5, s[0], 1e-8)
        assertEquals(120.25, s[1], 1e-8)
        assertEquals(15.0, s[2], 1e-3)
        // The mount point was requested over HTTP/1.0 and the caster answered 200.
        assertEquals("GET /MP HTTP/1.0 -> 200", caster.requests[0])
        assertTrue(caster.ggaLines[0].startsWith("\$GNGGA"))
        // Elapsed whole seconds plus one bound the GGA count: after 3.4 s, 3400 / 1000 + 1 allows
        // at most 4 lines.
        assertTrue(caster.ggaLines.size <= (System.currentTimeMillis() - start) / 1000 + 1) // once a second at most
        assertEquals(listOf<Pair<Int, String>>(), errors)
    }

    @Test
    fun ntripWrongPasswordAndCasterDown() {
        connect("BDPRTK8X")
        device.setAccount("127.0.0.1", caster.port(), "user", "wrong", "MP")
        assertTrue(until({ errors.isNotEmpty() }, WAIT))
        // The wrong password comes back as code 3101 with this fixed message.
        assertEquals(3101 to "账号或密码错误", errors[0])
        caster.close()
        device.setAccount("127.0.0.1", caster.port(), "user", "pw", "MP")
        // With the caster closed the connection fails with 3102; earlier errors stay in the list,
        // hence any.
        assertTrue(until({ errors.any { it.first == 3102 } }, WAIT))
    }

    /** A session ends on a 401 or when the caster closes the stream: each time the client reports it and closes its socket. */
    @Test
    fun ntripSessionEndsCloseTheSocket() {
        val codes = CopyOnWriteArrayList<Int>()
        // Backlog 1 on loopback: each client below is accepted in turn on the same port.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            for (answer in listOf("HTTP/1.0 401 Unauthorized", "ICY 200 OK")) {
                // The accept below waits for the connection the client opens after it is given
                // this GGA line, and the lambda records the code the session ends with.
                NtripClient("127.0.0.1", server.localPort, "user", "pw", "MP", 1, null) { codes.add(it) }
                    .onLine("\$GNGGA,010203.00,3030.0000,N,12015.0000,E,1,10,0.8,15.0,M,0.0,M,,")
                server.accept().use {
                    // Five seconds bounds the read in case the client never closes.
                    it.soTimeout = 5000
                    it.getOutputStream().write("$answer\r\n\r\n".toByteArray())
                    // Shutting the server's output ends the stream right after the answer, so even
                    // the ICY 200 session ends at once.
                    it.shutdownOutput()
                    it.getInputStream().readAllBytes() // ends only when the client closes its socket
                }
            }
        }
        // 401 maps to 3101 and a stream ended by the caster to 3102, in the order served.
        assertEquals(listOf(3101, 3102), codes)
    }

    @Test
    fun resetAccountGetsNtripAccountFromPackageServer() {
        // type 1 carries an NTRIP account; sort 60 comes back as the task's sort key.
        serve("""{"type":1,"ip":"127.0.0.1","port":${caster.port()},"account":"user","password":"pw","mount_point":"MP","sort":60,"busy":true}""")
        connect("BDPRTK8X") // device info asks for the package once
        assertTrue(until({ device.diffTask is NtripClient }, WAIT))
        device.resetAccount()
        // Two package requests in all: the first from device info and the second from
        // resetAccount.
        assertTrue(until({ http.requests.size == 2 && device.diffTask is NtripClient && received(msm) }, WAIT))
        val body = http.requests[1].json()
        // device_id and device_sn come from the receiver's identity line; coord_type is 0 here and
        // 1 after setCoordinateSystem(CGCS2000) in the next test.
        assertEquals(listOf("IDSN0001", "SN0001", context.packageName, 0), listOf(body["device_id"], body["device_sn"],
            body["package_name"], body["coord_type"]))
        val task = device.diffTask as NtripClient
        assertEquals(listOf(caster.port(), "user", 60), listOf(task.port, task.account, task.getSortKey()))
        device.setAccount("127.0.0.1", caster.port(), "user", "pw", "MP") // busy: the device keeps the package's account
        assertTrue(until({ errors.isNotEmpty() }, WAIT))
        // The busy package account makes setAccount report 2101.
        assertEquals(2101, errors[0].first)
    }

    @Test
    fun resetAccountWithServiceKeyAndErrorAnswer() {
        // Points the type-2 source at the local caster.
        System.setProperty("melvelia.caster", "127.0.0.1:${caster.port()}/MP")
        serve("""{"type":2,"app_key":"user","app_secret":"pw","device_type":"RTK","sort":70}""")
        connect("BDPRTK8X")
        // A type 2 answer makes QxwzRtkSource the diffTask; ggaLines shows it sends positions to
        // the caster.
        assertTrue(until({ device.diffTask is QxwzRtkSource && received(msm) && caster.ggaLines.isNotEmpty() }, WAIT))
        // Package requests from here on get error code 1213.
        http.on(PACKAGE) { Answer.json(mapOf("code" to 1213, "msg" to "expired")) }
        // Changing the coordinate system asks the package server again, now with coord_type 1.
        device.setCoordinateSystem(CoordinateSystem.CGCS2000)
        assertTrue(until({ errors.isNotEmpty() }, WAIT))
        assertEquals(1213 to "账号过期", errors[0])
        assertEquals(1, http.requests[1].json()["coord_type"])
    }

    @Test
    fun ephemerisOnDeviceInfoAndEphemerisUtil() {
        // The ephemeris request uses the last known GPS position, so permission, provider and
        // location are all set up first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.5; longitude = 120.25; altitude = 15.0 }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val assist = byteArrayOf(0xB5.toByte(), 0x62, 0x13, 0x00, 4, 0, 1, 2, 3, 4, 0x1F, 0x2E)
        http.on("/GetOnlineData.ashx") { Answer.bytes(assist) }
        connect("BDPRTK3X") // seventh digit 3: OnlineEphemerisSource
        assertTrue(until({ received(assist) }, WAIT))
        // Latitude and longitude go into the query with six decimals, so 30.5 becomes 30.500000.
        assertTrue(http.requests.first { it.path == "/GetOnlineData.ashx" }.query.contains(";lat=30.500000;lon=120.250000;"))
        val codes = CopyOnWriteArrayList<Int>()
        http.on("/api/index/getEphemeris") { Answer.bytes("EPHEMERIS 1".toByteArray()) }
        val info = DeviceInfo("BDPRTK3X", "BDPABC123456", "", "", "SN0001", "", "")
        // EphemerisUtil takes the info and position directly, and its result is checked by what
        // the receiver got.
        EphemerisUtil.getEphemeris(info, here) { code, _ -> codes.add(code) }
        assertTrue(until({ received("EPHEMERIS 1".toByteArray()) }, WAIT))
        http.on("/api/index/getEphemeris") { null } // the server drops the connection
        EphemerisUtil.getEphemeris(info, here) { code, _ -> codes.add(code) }
        assertTrue(until({ codes.isNotEmpty() }, WAIT))
        // The dropped connection reports 2002 once, and the successful call reported nothing.
        assertEquals(listOf(2002), codes)
    }

    @Test
    fun rtcmSdkCallbackMapsCodesAndDropsOthers() {
        val heard = mutableListOf<Int>()
        // Empty key and secret; the lambda collects every code the source reports.
        val source = QxwzRtkSource(context, "", "", "RTK", "ID", CoordinateSystem.WGS84, null, 70) { heard.add(it) }
        until({ heard.isNotEmpty() }, 2000) // the stand-in refuses an empty key: -207
        val cb = RtcmSdkCallback(source)
        // Together with the start-up refusal, the 22 calls below yield the 17 codes asserted, so
        // several inputs map to nothing.
        listOf(-507, -505, -506, -101, -201, -202, -313, -99999, 0, -1).forEach { cb.onStatus(it) }
        listOf(-101, -204, -211, -302, -311, -401, -402, -203, 100).forEach { cb.onAuth(it, mutableListOf()) }
        listOf(-203, -204, 101).forEach { cb.onStart(it, 1) }
        assertEquals(listOf(1313, 1347, 1345, 1346, 1341, 1342, 1343, 1344, 1348, 1311, 1312, 1315, 1318, 1325, 1326,
            1327, 1331), heard)
        source.cancel()
    }

    @Test
    fun packageAnswersAttachBdpaKeyAndReportFaults() {
        // Built on a peer that is never connected; context and deviceInfo are set by hand for the
        // callback to use.
        val d = BluetoothDeviceConnection(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:77"))
        d.context = context
        d.deviceInfo = DeviceInfo("BDPRTK8X", "ID1", "", "", "SN1", "", "")
        d.registerLocationListener(object : WLocationListener {
            override fun onReceiveLocation(location: WLocation) {}
            override fun onError(errCode: Int, message: String) { errors.add(errCode to message) }
        })
        // The call is never executed; it only gives each built response a request to belong to.
        val call = OkHttpClient().newCall(Request.Builder().url("https://update-server.example/").build())
        // "7" is the random number the callback decrypts with.
        fun answer(json: String) = ServerResponseCallback("7", d, CoordinateSystem.WGS84, "SN1").onResponse(call,
            okhttp3.Response.Builder().request(call.request()).protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK")
                .body(json.toResponseBody()).build())
        // Wraps a source JSON as the server would, encrypted for random number 7.
        fun source(json: String) = """{"code":200,"data":"${HttpStandIn.aes(json, "7")}"}"""
        // A type 3 source makes a BdpaDevice the diffTask.
        answer(source("""{"type":3,"app_key":"k","app_secret":"s","device_type":"RTK"}"""))
        val bdpa = d.diffTask!!
        assertEquals(BdpaDevice::class to 99, bdpa::class to bdpa.getSortKey()) // a BDPA key always ranks 99
        answer("""{"code":200}""") // no source: nothing changes
        assertTrue(d.diffTask === bdpa)
        answer("""{"code":200,"data":"${HttpStandIn.aes("{}", "8")}"}""") // another random number's key
        ServerResponseCallback("7", d, CoordinateSystem.WGS84, "SN1").onFailure(call, java.io.IOException("down"))
        // until's result is ignored; the assertion below shows whatever did arrive.
        until({ errors.size == 2 }, WAIT)
        // 2001 for the answer keyed to another number, then 1201 for the failed request.
        assertEquals(listOf(2001, 1201), errors.map { it.first })
        d.disconnect()
    }

    internal companion object {
        /**
         * Upper bound for each until, which returns as soon as its condition holds, so passing
         * tests seldom wait this long.
         */
        const val WAIT = 20000L
        /**
         * Package server path used by noSource, serve and the error tests.
         */
        const val PACKAGE = "/api/difference/getNewPackage"
    }
}
