/*
 * Checks that a heartbeat refused with code 401 makes the correction task finish and fetch the
 * correction package again. On connect the device asks PACKAGE for its correction source, which
 * the handler encrypts with the request's random_number; a minute of main-looper time later the
 * heartbeat goes out with the device serial. The clock is then left standing, so any further
 * PACKAGE request can only come from the refused heartbeat.
 */
package com.lanlanix.device

import com.lanlanix.device.CorrectionJobsTest.Companion.PACKAGE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.HttpStandIn
import standin.HttpStandIn.Answer
import standin.LanlanixReceiverStandIn
import standin.ReceiverStandIn.until

/** The correction task's heartbeat, a minute on the main looper's clock (this class has its own JVM). */
@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    private companion object {
        /**
         * Set in the companion's init, before the first test runs, so that coroutine delays follow
         * the main looper's clock.
         */
        init {
            System.setProperty("kotlinx.coroutines.main.delay", "true")
        }
    }

    private val http = HttpStandIn().install()
    private val rx = LanlanixReceiverStandIn("00:11:22:33:44:55", "BDPABC123456", DeviceJobsTest.nmea(), "BDPRTK8X")
    private val device = ScanManager.getDevice(RuntimeEnvironment.getApplication(), rx.device.address)!!

    @After
    fun tearDown() {
        device.disconnect()
        rx.stop()
        http.close()
    }

    @Test
    fun refusedHeartbeatAsksForThePackageAgain() {
        val heart = "/api/difference/heart"
        // The source the device receives, with sort key 60.
        val source = """{"type":1,"ip":"127.0.0.1","port":1,"account":"a","password":"p","mount_point":"MP","sort":60}"""
        http.on(PACKAGE) { Answer.json(mapOf("code" to 200, "data" to HttpStandIn.aes(source, it.json().getString("random_number")))) }
        http.on(heart) { Answer.json(mapOf("code" to 401)) }
        rx.start()
        device.connect(RuntimeEnvironment.getApplication())
        // pump advances the clock 100 ms at a time, so the heartbeat's minute passes in a few
        // seconds of real time.
        assertTrue(FirmwareUpdateTest.pump { http.requests.any { it.path == heart } }) // a minute on the clock
        // Later requests are searched from the heartbeat onwards, so the PACKAGE request made at
        // connect is not counted.
        val beat = http.requests.indexOfFirst { it.path == heart }
        assertEquals("SN0001", http.requests[beat].json().getString("device_sn"))
        // the clock stands now: only the refused heartbeat's finished task asks for the package again
        assertTrue(until({ http.requests.drop(beat).any { it.path == PACKAGE } }, 10000))
    }
}
