/*
 * Base device implementation that keeps the connection state, the listeners and the attached
 * differential correction task, and passes RTCM and NMEA output settings to an optional
 * GnssOutputControl. attachDiff attaches a DiffTask only when the task has an equal or higher sort
 * key than the current one, and routes its bytes into onRawData. onRawData hands those bytes to
 * the subclass's onDataReceived and measures the correction data rate. updateRate does the same
 * rate measurement for device data. disconnect cancels the job and the task and clears most state,
 * and reportError posts errors to the main thread.
 */
package com.lanlanix.device

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.core.content.ContextCompat
import com.lanlanix.device.bean.DeviceInfo
import com.lanlanix.device.device.DeviceInterval
import com.lanlanix.device.listener.DeviceStatesListener
import com.lanlanix.device.listener.NMEAListener
import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.listener.RSSIListener
import com.lanlanix.device.listener.RTCMListener
import com.lanlanix.device.listener.SatelliteListener
import com.lanlanix.device.listener.WLocationListener
import com.lanlanix.device.util.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function7

abstract class AbstractDevice : BaseDevice() {
    /**
     * Device identity that equals and hashCode compare, so it must be set before either is called,
     * because reading a lateinit field earlier throws.
     */
    internal lateinit var mAddress: String
    internal var job: Job? = null
    /**
     * Holds at most one correction task; setupDiff cancels the previous task when it replaces it.
     */
    internal var diffTask: DiffTask? = null
    internal var coordinateSystem: CoordinateSystem = CoordinateSystem.WGS84
    override fun getCoordinateSystem() = coordinateSystem
    override var deviceInfo: DeviceInfo? = null
    internal var context: Context? = null

    protected var dataRateCallback: ((Int) -> Unit)? = null
    protected var diffRateCallback: ((Int) -> Unit)? = null

    internal var statesListener: DeviceStatesListener? = null //状态监听
    internal var locationListener: WLocationListener? = null  //位置信息监听
    internal var nmeaListener: NMEAListener? = null   //nmea监听
    internal var rtcmListener: RTCMListener? = null //rtcm监听
    internal var satelliteListener: SatelliteListener? = null

    private var diffByteCount = 0
    private var diffRateStartTime = 0L

    /**
     * Starts null, and isLaserOpen returns it unchanged, so callers must handle null.
     */
    internal var laserOpen: Boolean? = null

    /**
     * Optional; while it is null, openRTCM, closeRTCM, setInterval and setNMEAEnable do nothing.
     */
    internal var rtcmController: GnssOutputControl? = null

    private var rateCount = 0
    private var rateStartTime = 0L

    protected fun setupDiff(c: DiffTask) {
        // Bytes from the task go to onRawData, and its finish runs resetAccount through
        // onDiffFinished.
        c.callback = ::onRawData
        c.onFinish = ::onDiffFinished
        // the previous task is stopped before the new one takes its place
        diffTask?.cancel()
        diffTask = c
    }

    /**
     * A new task replaces the current one only when its sort key is equal or higher. For example,
     * a current key of 2 and a new key of 1 make compareTo negative, so the new task is refused.
     * If this device is a BaseDeviceController with accountBusy set, error 2101 is reported;
     * otherwise the new task is cancelled.
     */
    fun attachDiff(diffImp: DiffTask) {
        if (diffTask == null) {
            setupDiff(diffImp)
        } else {
            val result = diffImp.compareTo(diffTask!!)
            if (result < 0) {
                if ((this as? BaseDeviceController)?.accountBusy == true) {
                    reportError(2101)
                } else {
                    diffImp.cancel()
                }
            } else {
                setupDiff(diffImp)
            }
        }
    }

    override fun closeDeviceNtrip(){}

    override fun closeRTCM() {
        rtcmController?.closeRTCM()
    }

    override fun connect(context: Context) {
        val bluetoothManager = ContextCompat.getSystemService(context, BluetoothManager::class.java)
        // Cancels any Bluetooth discovery that is running; nothing happens if the service or the
        // adapter is missing.
        bluetoothManager?.adapter?.takeIf {
            it.isDiscovering
        }?.cancelDiscovery()
        // Keeps only the application context, so no activity is held; disconnect clears it.
        this.context = context.applicationContext
    }

    override fun connect(context: Context, coordinateSystem: CoordinateSystem) {
        // Set before connect(context) runs, so the chosen system is already in place while
        // connecting.
        this.coordinateSystem = coordinateSystem
        connect(context)
    }

    override fun disconnect() {
        // Cancels the job and the correction task before clearing the listeners; satelliteListener
        // and the rate callbacks keep their values.
        job?.cancel()
        job = null
        diffTask?.cancel()
        diffTask = null
        deviceInfo = null
        context = null

        locationListener = null
        statesListener = null
        nmeaListener = null
        rtcmListener = null
    }


    override fun getStationLocation(): DoubleArray? {
        return diffTask?.stationLocation
    }

    override fun isLaserOpen(): Boolean? {
        return laserOpen
    }

    override fun isUseCors(): Boolean {
        // True whenever any correction task is attached, whatever its type.
        return diffTask != null
    }

    override fun openRTCM(type: Array<RTCM>, interval: RTCMInterval) {
        rtcmController?.openRTCM(type, interval)
    }

    override fun registerRTCMAListener(listener: RTCMListener) {
        rtcmListener = listener
    }

    override fun registerDataRate(onDataRateCallback: (Int) -> Unit, onDiffRateCallback: (Int) -> Unit) {
        dataRateCallback = onDataRateCallback
        diffRateCallback = onDiffRateCallback
    }

    override fun registerLocationListener(listener: WLocationListener?) {
        locationListener = listener
    }

    override fun registerSatelliteListener(listener: SatelliteListener?) {
        satelliteListener = listener
    }

    override fun registerSatesListener(listener: DeviceStatesListener) {
        statesListener = listener
    }

    override fun removeRssiListener() {
    }

    override fun getRssi(rssiListener: RSSIListener) {
        // Always reports 0 at once, on the caller's thread.
        rssiListener.onRSSIReceiver(0)
    }

    override fun setAccount(ip: String, port: Int, account: String, password: String, mountPoint: String) {
        // Errors from this client go through reportError, and the client still has to pass
        // attachDiff's priority check.
        attachDiff(NtripClient(ip, port, account, password, mountPoint, 50, null) {
            reportError(it)
        })
    }

    override fun setAccountToDevice(ip: String, port: Int, account: String, password: String, mountPoint: String) {
    }

    override fun setIMUFixedUpdateListener(callback: (LongArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray) -> Unit) {
    }

    override fun setIMUListener(callback: (FloatArray) -> Unit) {
    }

    override fun setImuRate(i: Int) {
        Jni.setIMURate(i)
    }

    override fun setInterval(interval: DeviceInterval) {
        rtcmController?.setInterval(interval)
    }

    override fun setNMEAEnable(nema: NMEA, enable: Boolean) {
        rtcmController?.setNMEAEnable(nema, enable)
    }

    override fun setNMEAListener(listener: NMEAListener?) {
        nmeaListener = listener
    }

    override fun updateFirmware(context: Context, progressListener: ProgressListener) {
        // Always fails at once with the configured upgrade error.
        progressListener.onError(Config.getUpgradeErr())
    }

    override fun equals(other: Any?): Boolean {
        return if (other is AbstractDevice) {
            mAddress == other.mAddress
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return mAddress.hashCode()
    }

    /**
     * Does nothing while no data-rate callback is set. The first call only opens the window, so
     * its bytes are not counted. Later calls add their bytes, and once more than 1000 ms have
     * passed they report bytes per second and start a new window. For example, 3000 bytes over
     * 1500 ms gives 3000*1000/1500 = 2000.
     */
    internal fun updateRate(byteCount: Int) {
        if (dataRateCallback == null) return
        var currentTime = System.currentTimeMillis()
        if(rateStartTime != 0L) {
            rateCount += byteCount
            var t = (currentTime - rateStartTime).toInt()
            if(t > 1000) {
                dataRateCallback?.invoke(rateCount * 1000 / t)
            }else{
                return
            }
        }

        rateCount = 0
        rateStartTime = currentTime
    }

    /**
     * Passes data to the subclass before measuring the rate, so delivery does not depend on the
     * rate callback. The windowing is the same as in updateRate: 600 bytes arriving 1200 ms into a
     * window gives 600*1000/1200 = 500.
     */
    internal fun onRawData(data: ByteArray) {
        onDataReceived(data)
        val currentTime = System.currentTimeMillis()
        if (diffRateCallback != null) {
            if (diffRateStartTime != 0L) {
                diffByteCount += data.size
                val t = (currentTime - diffRateStartTime).toInt()
                if (t > 1000) {
                    diffRateCallback?.invoke(diffByteCount * 1000 / t)
                    diffByteCount = 0
                    diffRateStartTime = currentTime
                }
            } else {
                diffByteCount = 0
                diffRateStartTime = currentTime
            }
        }
    }

    internal abstract fun onDataReceived(data: ByteArray)

    /**
     * Runs when the correction task reports that it has finished.
     */
    private fun onDiffFinished() {
        resetAccount()
    }

    internal fun notifyConnectionState(connected: Boolean) {
        statesListener?.onConnectionStateChange(connected)
    }

    /**
     * Can be called from worker threads: the message is looked up on the caller's thread, and the
     * notifier runs on the main dispatcher.
     */
    internal fun reportError(errorCode: Int) {
        val errorStr = Config.getErrorStr(errorCode)
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            LocationErrorNotifier(this@AbstractDevice, errorCode, errorStr).notifyError()
        }
    }
}
