/*
 * Runs init, then scanDevice, then connDevice once mBroadcastReceiver reports a match. Every
 * failure path hides the loading dialog and passes a code to connFail. isDistroy silences late
 * callbacks and timers, and onReceiveLocationTimes keeps at most one report interval alive across
 * reconnects. disconnect undoes the scan, the interval and the link; Distroy also marks the drive
 * dead.
 */
package uts.sdk.modules.rcDevice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter

import com.velvavio.rtk.BluetoothService
import com.velvavio.rtk.handevice

import io.dcloud.uniapp.extapi.getSystemSetting
import io.dcloud.uniapp.extapi.hideLoading
import io.dcloud.uniapp.extapi.showLoading
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.clearInterval
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setInterval
import io.dcloud.uts.setTimeout

import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions

/**
 * Drives one receiver through handevice: permission check, Bluetooth discovery of a device named
 * connName, then connect. Nothing found within 5000 ms reports 82510006; while connected the latest
 * position goes to data once a second.
 */
open class RTKDrive {
    open lateinit var deviceOption: RCDeviceOption
    open var isConnect: Boolean = false
    /**
     * Cleared at each scan; if it is still false when the 5 s timer fires, the scan counts as
     * having found nothing.
     */
    open var scan: Boolean = false
    open var isDistroy: Boolean = false
    // Interval id of the position report, -1 when none runs.
    open var onReceiveLocationTimes: Number = -1
    private var mBroadcastReceiver: mBroadcastReceiver? = null

    constructor(option: RCDeviceOption) {
        this.deviceOption = option
        this.deviceOption.logger?.invoke(object : UTSJSONObject() {
            var opt: String = "constructor"
            var msg: String = "RTKDrive初始化了"
        })
    }

    open fun init(option: RCDeviceOption) {
        this.deviceOption = option
        // Hides any dialog left from an earlier attempt before showing the connecting message.
        // fail hides it again on every error path.
        hideLoading()
        showLoading(ShowLoadingOptions("设备连接中,请稍后", true))
        if (getSystemSetting().bluetoothEnabled == false) {
            this.fail(82510002)
            return
        }
        val permissionsgroup = _uA(
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"
        )
        // The scan starts only if Distroy was not called while the permission prompt was open.
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionsgroup,
            { allRight, grantedList -> if (!this.isDistroy) this.scanDevice() },
            { doNotAskAgain, grantedList -> this.fail(82510003) }
        )
    }

    private fun fail(errCode: Number) {
        hideLoading()
        this.deviceOption.connFail?.invoke(RCDeviceApiFailImpl(errCode))
    }

    // A fresh receiver each scan, since mBroadcastReceiver connects only its first match.
    private fun scanDevice() {
        val appContext = UTSAndroid.getAppContext() ?: return
        // Unregisters any receiver from an earlier scan, so only one is ever registered.
        this.stopScan()
        this.scan = false
        this.mBroadcastReceiver = mBroadcastReceiver(this)
        appContext.registerReceiver(this.mBroadcastReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        BluetoothAdapter.getDefaultAdapter().startDiscovery()
        // The timer is never cancelled. After a match sets scan, or after Distroy, it checks the
        // flags and does nothing.
        setTimeout(fun() {
            if (!this.scan && !this.isDistroy) {
                this.stopScan()
                this.fail(82510006)
            }
        }, 5000)
    }

    private fun stopScan() {
        // The field is nulled before unregistering, so a second stopScan returns early.
        // Unregistering a receiver that is not registered would throw.
        val receiver = this.mBroadcastReceiver ?: return
        this.mBroadcastReceiver = null
        UTSAndroid.getAppContext()?.unregisterReceiver(receiver)
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
    }

    open fun connDevice(device: BluetoothDevice) {
        // Cancels discovery before the connect call, since an ongoing discovery slows Bluetooth
        // connections.
        this.stopScan()
        // Listeners are installed before connect, so the first state change and data reach this
        // drive.
        handevice.setLocationListener(mLocationListener(this))
        handevice.setConfigListener(mConfigDeviceInfoListener(this))
        handevice.connect(device.address)
        // Only one report interval exists per drive; a reconnect keeps the one already running.
        if (numberEquals(this.onReceiveLocationTimes, -1)) {
            this.onReceiveLocationTimes = setInterval(fun() {
                if (this.isConnect) {
                    this.deviceOption.data?.invoke(JSON.stringify(_uO(
                        "latitude" to handevice.getLatitude(), "longitude" to handevice.getLongitude(),
                        "altitude" to handevice.getAltitude(), "fixStatus" to handevice.getFixStatus(),
                        "nSatsInUse" to handevice.getnSatsInUse()
                    )))
                }
            }, 1000)
        }
    }

    open fun disconnect() {
        this.stopScan()
        // Clearing it and resetting to -1 lets a later connDevice start a fresh interval.
        if (!numberEquals(this.onReceiveLocationTimes, -1)) {
            clearInterval(this.onReceiveLocationTimes)
            this.onReceiveLocationTimes = -1
        }
        if (handevice.getConnectState() != BluetoothService.STATE_NONE) {
            handevice.disconnect()
        }
    }

    open fun Distroy() {
        // Set first, so the drop this causes and pending timers report nothing.
        this.isDistroy = true
        this.disconnect()
    }
}
