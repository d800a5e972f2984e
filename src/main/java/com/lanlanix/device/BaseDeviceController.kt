/*
 * Bridges a device's public operations to the native layer and holds channel and listener state
 * shared with subclasses. Incoming bytes pass through dispatchData into dataChannel, while data
 * blocks wait in pendingData and are announced by an empty message on commandChannel. Account
 * reset, firmware update and protocol selection all need deviceInfo and stop early without it.
 * disconnect tears down native listeners, both channels and any firmware progress listener.
 */
package com.lanlanix.device

import android.content.Context
import android.util.Base64
import com.lanlanix.device.listener.ProgressListener
import com.lanlanix.device.listener.SatelliteListener
import com.lanlanix.device.util.AttachmentNative
import com.lanlanix.device.util.Config
import com.lanlanix.device.util.FileUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch
import org.json.JSONException

abstract class BaseDeviceController : AbstractDevice() {

    /**
     * While true, setAccount reports error 2101 instead of forwarding to the superclass.
     */
    internal var accountBusy = false

    /**
     * Readers see it only after offerDataBlocks or onDataBlocksReceived sets it, and it stays set until
     * clearPendingData.
     */
    var pendingData: Array<ByteArray>? = null
        private set
    /**
     * While this is null, bytes given to dispatchData are still counted by updateRate but are not
     * delivered.
     */
    internal var dataChannel: Channel<ByteArray>? = null

    internal var batteryLevel = 0

    internal var imuValues = FloatArray(6)

    internal var commandChannel: Channel<ByteArray>? = null

    internal var packageName = ""

    internal var imuListener: ((FloatArray) -> Unit)? = null
    internal var imuFixedUpdateListener: ((LongArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray, FloatArray) -> Unit)? =
        null
    var progressListener: ProgressListener? = null
        private set

    /**
     * trySendBlocking blocks the caller while the channel is full and does not throw once it is
     * closed; the result is not checked.
     */
    fun sendProtocolReset() {
        commandChannel?.trySendBlocking(
            ("\r\n" + "WONCANPROTOCOLRESET" + "\r\n").toByteArray()
        )
    }

    /**
     * pendingData is set before the empty signal is sent, so a consumer woken by that signal
     * already sees the new blocks.
     */
    internal open fun onDataBlocksReceived(byteArray: Array<ByteArray>) {
        pendingData = byteArray
        commandChannel?.trySendBlocking(ByteArray(0))
    }

    fun clearPendingData() {
        pendingData = null
    }

    internal open fun offerDataBlocks(byteArray: Array<ByteArray>) {
        pendingData = byteArray
        commandChannel?.trySendBlocking(ByteArray(0))
    }

    internal open fun onEphemerisReceived(data: ByteArray) {

    }

    internal open fun handleDataBlocks(byteArray: Array<ByteArray>) {

    }

    fun dispatchData(data: ByteArray) {
        updateRate(data.size)
        dataChannel?.trySendBlocking(data)
    }


    override fun connect(context: Context) {
        super.connect(context)
        packageName = context.packageName
    }

    /**
     * Native listener removal is queued on Jni's worker thread rather than run here. A registered
     * progressListener gets the error string for code 1 before being cleared. Both channels are
     * cancelled and nulled, so later safe-call sends do nothing.
     */
    override fun disconnect() {
        super.disconnect()
        Jni.removeListener()
        AttachmentNative.disconnect()
        commandChannel?.cancel()
        commandChannel = null
        progressListener?.let {
            progressListener?.onError(Config.getProgressErrorStr(1))
            progressListener = null
        }
        dataChannel?.cancel()
        dataChannel = null
    }

    final override fun setAccount(
        ip: String,
        port: Int,
        account: String,
        password: String,
        mountPoint: String,
    ) {
        if (accountBusy) {
            reportError(2101)
            return
        }
        super.setAccount(ip, port, account, password, mountPoint)
    }

    /**
     * The serial number, device ID and coordinate system are copied before the launch, so the
     * request uses this call's values even if the fields change later.
     */
    final override fun resetAccount() {
        diffTask?.cancel()
        diffTask = null
        val deviceInfo = deviceInfo ?: return
        val sn = deviceInfo.serialNumber
        val deviceId = deviceInfo.deviceID
        val coordinate = coordinateSystem
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            PackageUpdateRequest(deviceId, sn, this@BaseDeviceController, coordinate).request()
        }
    }

    /**
     * Credentials are joined as account:password and Base64-encoded without wrapping, as in HTTP
     * Basic authentication; for example, user and pw give dXNlcjpwdw==.
     */
    final override fun setAccountToDevice(
        ip: String,
        port: Int,
        account: String,
        password: String,
        mountPoint: String,
    ) {
        Jni.setNtripConfig(
            ip, port, mountPoint, Base64.encodeToString("$account:$password".toByteArray(), Base64.NO_WRAP), 1
        )
    }

    final override fun setCoordinateSystem(coordinateSystem: CoordinateSystem) {
        this.coordinateSystem = coordinateSystem
        resetAccount()
    }

    final override fun setLaserState(on: Boolean) {
        Jni.setLaserStatus(on)
    }

    final override fun isLaserOpen(): Boolean? {
        return laserOpen
    }

    final override fun registerSatelliteListener(listener: SatelliteListener?) {
        satelliteListener = listener
    }

    final override fun setIMUFixedUpdateListener(
        callback: (
            time: LongArray,
            accX: FloatArray,
            accY: FloatArray,
            accZ: FloatArray,
            gyroX: FloatArray,
            gyroY: FloatArray,
            gyroZ: FloatArray,
        ) -> Unit,
    ) {
        imuFixedUpdateListener = callback
    }

    final override fun setIMUListener(callback: (FloatArray) -> Unit) {
        imuListener = callback
    }

    final override fun closeDeviceNtrip() {
        Jni.closeDeviceNtrip()
    }

    /**
     * Without deviceInfo, the listener gets the error string for code 2 and is not kept. Otherwise
     * the version lookup is enqueued asynchronously and the listener is stored last, so disconnect
     * can report to it.
     */
    @Throws(JSONException::class)
    final override fun updateFirmware(context: Context, listener: ProgressListener) {
        val deviceInfo = deviceInfo
        if (deviceInfo == null) {
            listener.onError(Config.getProgressErrorStr(2))
            return
        }
        val cacheFirmwareFile = File(
            context.getExternalFilesDir("download"),
            "firmware.bin"
        )
        FileUtil.createOrExistsFile(cacheFirmwareFile)
        val serialNumber = deviceInfo.serialNumber
        val model = deviceInfo.model
        val version = deviceInfo.firmwareVersion
        FileUtil.getVersionCall(serialNumber, model, version)
            .enqueue(FirmwareUrlCallback(listener, cacheFirmwareFile, this))
        JniImp.getInstance().setPackCallback(PackCallbackAdapter(this))
        progressListener = listener
    }

    /**
     * Selects a controller only while rtcmController is null. A seventh character of 7 picks
     * Model7Protocol, 1 and 4 share RtcmSettingsImpl, and 8 and 9 share NmeaRtcmController. Other
     * digits, such as 3, fall back to OnlineEphemerisSource. A shorter model or a non-digit there
     * throws; the exception is caught and printed, and rtcmController stays null so a later call
     * can retry.
     */
    open fun initProtocol() {
        if (rtcmController != null) return
        try {
            val device = deviceInfo ?: return
            // The seventh character of the model selects the protocol implementation.
            val suffix = device.model.substring(6, 7)
            rtcmController = when (suffix.toInt()) {
                1 -> RtcmSettingsImpl()
                2 -> JniGnssController()
                4 -> RtcmSettingsImpl()
                7 -> Model7Protocol()
                8 -> NmeaRtcmController()
                9 -> NmeaRtcmController()
                else -> OnlineEphemerisSource()
            }
            return
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
