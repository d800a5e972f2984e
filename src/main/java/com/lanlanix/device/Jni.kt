/*
 * Queues calls into the native JniImp singleton on one private daemon thread named DeviceThread,
 * so calls from any thread reach native code one at a time, in the order they were queued. Each
 * public method wraps its arguments in a lambda for runOnDispatcher and returns at once. Callbacks
 * run later on that thread, and only when native code returns non-null. getRTCMType alone runs on
 * the caller's thread. getFixData, getFixDataList and injectData drop inputs of 1500 bytes or more
 * without any call or callback.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.DeviceListener
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal object Jni {
    /**
     * A single worker means queued tasks never overlap; as a daemon thread, it does not keep the
     * JVM alive.
     */
    private val dispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor(::newDaemonThread).asCoroutineDispatcher()

    private fun getFixDataNative(data: ByteArray, callback: (fixData: ByteArray) -> Unit) {
        JniImp.getInstance().getFixData(data)?.let(callback)
    }

    @Suppress("unused")
    fun getFixData(byteArray: ByteArray, block: (fixData: ByteArray) -> Unit) {
        // Arrays of 1500 bytes or more return here without queuing or calling block; a 1499-byte
        // array is still queued.
        if (byteArray.size >= 1500) return
        runOnDispatcher {
            getFixDataNative(byteArray, block)
        }
    }

    private fun getFixDataListNative(data: ByteArray, callback: (fixData: List<ByteArray>) -> Unit) {
        JniImp.getInstance().getFixDataList(data, fixDataSize)?.let(callback)
    }

    /**
     * fixDataSize is read when the task runs on the worker, not at call time, so a change made
     * after queuing still applies.
     */
    fun getFixDataList(byteArray: ByteArray, block: (fixData: List<ByteArray>) -> Unit) {
        if (byteArray.size >= 1500) return
        runOnDispatcher {
            getFixDataListNative(byteArray, block)
        }
    }

    /**
     * Passed as the second argument of the native getFixDataList call.
     */
    var fixDataSize: Int = 210

    private fun injectDataNative(data: ByteArray) {
        JniImp.getInstance().injectData(data)
    }

    fun injectData(byteArray: ByteArray) {
        if (byteArray.size >= 1500) return
        runOnDispatcher {
            injectDataNative(byteArray)
        }
    }

    private fun injectEphemerisNative(
        data: ByteArray, time: Long, lat: Double, lon: Double, alt: Double, type: String,
    ) {
        JniImp.getInstance().injectEphemeris(data, time, lat, lon, alt, type)
    }

    /**
     * Unlike injectData, no size limit is applied before queuing.
     */
    fun injectEphemeris(
        data: ByteArray,
        time: Long,
        lat: Double,
        lon: Double,
        alt: Double,
        type: String,
    ) {
        runOnDispatcher {
            injectEphemerisNative(data, time, lat, lon, alt, type)
        }
    }

    private fun injectFixDataNative(data: ByteArray) {
        JniImp.getInstance().injectFixData(data)
    }

    /**
     * Queued without the 1500-byte check that injectData applies.
     */
    fun injectFixData(byteArray: ByteArray) {
        runOnDispatcher {
            injectFixDataNative(byteArray)
        }
    }

    private fun injectNmeaNative(nmeastr: String, length: Int) {
        JniImp.getInstance().injectNmea(nmeastr, length)
    }

    /**
     * The length is passed through as given and is not derived from data here.
     */
    fun injectNmea(data: String, length: Int) {
        runOnDispatcher {
            injectNmeaNative(data, length)
        }
    }

    private fun removeListenerNative() {
        JniImp.getInstance().removeListener()
    }

    /**
     * Queued like every other call, so it runs only after tasks already waiting, such as data
     * injections issued before disconnect.
     */
    fun removeListener() {
        runOnDispatcher(::removeListenerNative)
    }

    private fun setDeviceIdNative(sn: String, id: String) {
        JniImp.getInstance().setDeviceId(sn, id)
    }

    fun setDeviceId(sn: String, id: String) {
        runOnDispatcher {
            setDeviceIdNative(sn, id)
        }
    }

    private fun setDeviceCallbackNative(listener: DeviceListener) {
        JniImp.getInstance().setDeviceCallback(listener)
    }

    fun setDeviceCallback(listener: DeviceListener) {
        runOnDispatcher {
            setDeviceCallbackNative(listener)
        }
    }

    private fun setNtripConfigNative(
        ip: String,
        port: Int,
        mountPoint: String,
        account: String,
        mode: Int,
    ) {
        JniImp.getInstance().setNtripConfig(ip, port, mountPoint, account, mode)
    }

    /**
     * account is passed unchanged; setAccountToDevice supplies the Base64 credential and mode 1.
     */
    fun setNtripConfig(
        ip: String,
        port: Int,
        mountPoint: String,
        account: String,
        mode: Int,
    ) {
        runOnDispatcher {
            setNtripConfigNative(ip, port, mountPoint, account, mode)
        }
    }

    private fun setLaserStatusNative(isOpen: Boolean) {
        JniImp.getInstance().setLaserStatus(isOpen)
    }

    fun setLaserStatus(isOpen: Boolean) {
        runOnDispatcher {
            setLaserStatusNative(isOpen)
        }
    }

    private fun closeDeviceNtripNative() {
        JniImp.getInstance().closeDeviceNtrip()
    }

    fun closeDeviceNtrip() {
        runOnDispatcher(::closeDeviceNtripNative)
    }

    private fun setCommandNative(command: String) {
        JniImp.getInstance().setCommand(command.toByteArray())
    }

    /**
     * The string is turned into bytes with Kotlin's default UTF-8 charset, on the worker thread.
     */
    fun setCommand(command: String) {
        runOnDispatcher {
            setCommandNative(command)
        }
    }

    @Suppress("unused")
    fun getRTCMType(data: ByteArray): IntArray {
        return JniImp.getInstance().getRTCMType(data)
    }

    /**
     * rtcmType reaches native code as its message id argument, and isOpen as its flag.
     */
    fun setRTCMStatus(rtcmType: Int, isOpen: Boolean) {
        runOnDispatcher {
            setRTCMStatusNative(rtcmType, isOpen)
        }
    }

    private fun setRTCMStatusNative(msgid: Int, flag: Boolean) {
        JniImp.getInstance().setRTCMStatus(msgid, flag)
    }

    fun setNMEAEnable(nmeaStr: String, enable: Boolean) {
        runOnDispatcher {
            setNMEAEnableNative(nmeaStr, enable)
        }
    }

    private fun setNMEAEnableNative(nmeaStr: String, enable: Boolean) {
        JniImp.getInstance().setNMEAEnable(nmeaStr, enable)
    }

    private fun setIMURateNative(rate: Int) {
        JniImp.getInstance().setIMURate(rate)
    }

    fun setIMURate(rate: Int) {
        runOnDispatcher {
            setIMURateNative(rate)
        }
    }

    private fun setSFRRateNative(rate: Int) {
        JniImp.getInstance().setSFRRate(rate)
    }

    fun setSFRRate(rate: Int) {
        runOnDispatcher {
            setSFRRateNative(rate)
        }
    }

    private fun setMXRateNative(rate: Int) {
        JniImp.getInstance().setMXRate(rate)
    }

    fun setMxRate(rate: Int) {
        runOnDispatcher {
            setMXRateNative(rate)
        }
    }

    private fun setRTCMWhitelistNative(msgid: Int, flag: Boolean) {
        JniImp.getInstance().setRTCMWhitelist(msgid, flag)
    }

    fun setRTCMWhitelist(rtcmType: Int, isOpen: Boolean) {
        runOnDispatcher {
            setRTCMWhitelistNative(rtcmType, isOpen)
        }
    }

    private fun setRateNative(rate: Int, boo: Boolean) {
        JniImp.getInstance().setRate(rate, boo)
    }

    fun setRate(rate: Int, boo: Boolean) {
        runOnDispatcher {
            setRateNative(rate, boo)
        }
    }

    private fun refreshDeviceInfoNative() {
        JniImp.getInstance().refreshDeviceInfo()
    }

    fun refreshDeviceInfo() {
        runOnDispatcher(::refreshDeviceInfoNative)
    }

    private fun setLocationNative(
        latd: Double,
        lond: Double,
        alt: Double,
        callback: (vrsData: ByteArray) -> Unit,
    ) {
        JniImp.getInstance().setLocation(latd, lond, alt)?.let(callback)
    }

    /**
     * Asks native code through setLocation with lat, lon and height. block gets the returned bytes
     * on the worker thread and is skipped when the result is null.
     */
    fun getStationData(
        lat: Double,
        lon: Double,
        height: Double,
        block: (vrsData: ByteArray) -> Unit,
    ) {
        runOnDispatcher {
            setLocationNative(lat, lon, height, block)
        }
    }

    private fun startBDPANative(
        appKey: String, appSecret: String,
        serialNumber: String, model: String,
        dataDir: String,
        fileCacheControl: Int,
        oemDataDir: String,
        unixSocketDir: String,
        isWGS: Boolean,
    ) {
        JniImp.getInstance().startBDPA(
            appKey, appSecret,
            serialNumber, model,
            dataDir,
            fileCacheControl,
            oemDataDir,
            unixSocketDir,
            isWGS,
        )
    }

    /**
     * Arguments map by position: deviceId to serialNumber, deviceType to model, rootDir to
     * dataDir, logFlag to fileCacheControl, logDir to oemDataDir and socketDir to unixSocketDir.
     */
    fun startBDPA(
        appKey: String, appSecret: String,
        deviceId: String, deviceType: String,
        rootDir: String,
        logFlag: Int,
        logDir: String,
        socketDir: String,
        isWGS: Boolean,
    ) {
        runOnDispatcher {
            startBDPANative(
                appKey, appSecret,
                deviceId, deviceType,
                rootDir,
                logFlag,
                logDir,
                socketDir,
                isWGS,
            )
        }
    }

    /**
     * Every thread the executor creates gets the same name, DeviceThread.
     */
    private fun newDaemonThread(runnable: Runnable): Thread {
        val thread = Thread(runnable, "DeviceThread")
        thread.isDaemon = true
        return thread
    }

    /**
     * The dispatcher passed to launch replaces Dispatchers.IO from the scope, so the body runs on
     * DeviceThread. Each call makes a fresh scope tied to no lifecycle, so nothing here cancels
     * queued work.
     */
    private fun runOnDispatcher(runnable: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch(dispatcher) {
            runnable()
        }
    }
}
