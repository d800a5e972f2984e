/*
 * Uses the phone's own GNSS receiver as a device. connect registers an NMEA listener and keeps the
 * GPS provider running, and a background loop hands the collected NMEA text to the native side
 * through Jni.injectNmea. Data sent to the device goes back to the GPS provider as an extra
 * command, and disconnect removes both location listeners before the base class disconnects.
 */
package com.lanlanix.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PhoneDevice:BaseDeviceController() {

    init {
        mAddress = "Phone"
    }

    /**
     * Wall-clock time of the last NMEA message; the flush loop waits until this is more than 50 ms
     * old.
     */
    private var lastNmeaTime: Long = 0
    /**
     * Appended to on the main looper by the listener and drained by the IO loop in connect.
     */
    private val nmeaBuffer = StringBuilder()
    private val gpsUpdateListener = LocationListener {}
    private lateinit var locationManager: LocationManager

    private val nmeaMessageListener = OnNmeaMessageListener { message, timestamp ->
        lastNmeaTime = System.currentTimeMillis()
        synchronized(nmeaBuffer) { nmeaBuffer.append(message) }
    }

    @SuppressLint("MissingPermission")
    override fun connect(context: Context) {
        super.connect(context)
        // Returns early, with no listener or loop started, when no LocationManager is available or
        // fine location permission is missing.
        locationManager = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        locationManager.addNmeaListener(nmeaMessageListener, Handler(Looper.getMainLooper()))
        val location = EphemerisUtil.getMyLocation(context)
        Jni.setDeviceCallback(DeviceEventHandler(this, location))
        // The listener ignores fixes; requesting updates keeps the GPS provider running, and that
        // provider produces the NMEA messages.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            200L,
            1f,
            gpsUpdateListener
        )
        // Flush buffered NMEA sentences once no new message has arrived for 50 ms; disconnect
        // cancels this loop through job.
        job?.cancel()
        job = CoroutineScope(Dispatchers.IO).launch {
            delay(50)
            while (true) {
                val currentTime = System.currentTimeMillis()
                // For example, with a message at t=0, a check at t=30 skips but one at t=80
                // flushes, so a burst goes out 50 to 100 ms after its last message.
                if (currentTime - lastNmeaTime > 50) {
                    if (nmeaBuffer.isNotEmpty()) {
                        var nmea = synchronized(nmeaBuffer) { nmeaBuffer.toString() }
                        Jni.injectNmea(nmea, nmea.length)
                        // Only what was injected goes; a sentence appended meanwhile stays.
                        synchronized(nmeaBuffer) { nmeaBuffer.delete(0, nmea.length) }
                    }
                }
                delay(50)
            }
        }
        val info = DeviceInfo("Phone", "Phone", "", "", "", "", "")
        deviceInfo = info
        // The info change is announced on the main thread.
        CoroutineScope(Dispatchers.Main).launch (Dispatchers.Main){
            DeviceInfoNotifier(this@PhoneDevice,info).notifyInfoChange()
        }
    }

    /**
     * Requires connect to have assigned locationManager; otherwise the lateinit access throws.
     */
    override fun disconnect() {
        locationManager.removeUpdates(gpsUpdateListener)
        locationManager.removeNmeaListener(nmeaMessageListener)
        super.disconnect()
    }

    override fun initProtocol() {
        rtcmController = null
    }

    override val deviceType: DeviceType
        get() = DeviceType.PHONE
    override val name: String
        get() = "Phone"

    override fun setNMEAEnable(nema: NMEA, enable:Boolean)  {
        // The NMEA type is sent with a "**" prefix.
        JniImp.instance.setNMEAEnable("**"+nema.type, enable)
    }

    /**
     * Incoming bytes reach the GPS provider under the Bundle key "buffer" through the "ops_gpsctl"
     * extra command.
     */
    override fun onDataReceived(byteArray: ByteArray) {
        val bundle = Bundle()
        bundle.putByteArray("buffer",byteArray)
        locationManager.sendExtraCommand(
            LocationManager.GPS_PROVIDER,
            "ops_gpsctl",
            bundle
        )
    }
}
