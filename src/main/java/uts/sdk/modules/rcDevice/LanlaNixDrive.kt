/*
 * Drives one Bluetooth device that streams location and NMEA data. init shows a loading prompt,
 * checks that Bluetooth is on and asks for location and Bluetooth permissions. Once they are
 * granted, connDevice connects to the held device, or starts a scan when none is held. Failures
 * reach the caller as RCDeviceApiFailImpl codes through deviceOption.connFail, and steps are
 * logged through deviceOption.logger. isDistroy, set by Distroy, keeps pending permission and
 * timeout callbacks from acting after teardown.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.Device
import com.lanlanix.device.NMEA
import com.lanlanix.device.ScanManager
import com.lanlanix.device.device.DeviceInterval
import com.lanlanix.device.listener.DeviceStatesListener
import com.lanlanix.device.listener.NMEAListener
import com.lanlanix.device.listener.WLocationListener

import io.dcloud.uniapp.extapi.getSystemSetting
import io.dcloud.uniapp.extapi.hideLoading
import io.dcloud.uniapp.extapi.showLoading
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.setTimeout

import kotlin.properties.Delegates

import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions

open class LanlaNixDrive {
    /**
     * Holds the callbacks used for every report; init replaces it.
     */
    open lateinit var deviceOption: RCDeviceOption;
    /**
     * The notNull delegates throw IllegalStateException if read before assignment, so the
     * constructor sets each one.
     */
    open var isConnect: Boolean by Delegates.notNull<Boolean>();
    /**
     * The scan timeout in scanDevice reports failure unless this is true within 5000 ms.
     */
    open var isScan: Boolean by Delegates.notNull<Boolean>();
    /**
     * Null makes connDevice scan instead of connecting.
     */
    open var device: Device? = null;
    constructor(option: RCDeviceOption) {
        this.deviceOption = option;
        this.isConnect = false;
        this.isScan = false;
        this.device = null;
        // Assigned here because the timeout and permission callbacks read it, and an unset notNull
        // property throws.
        this.isDistroy = false;
        if (this.deviceOption.logger != null) {
            this.deviceOption.logger?.invoke(object : UTSJSONObject() {
                var opt: String = "constructor";
                var msg: String = "LanlaNixDrivec初始化了";
            });
        }
    }
    open var isDistroy: Boolean by Delegates.notNull<Boolean>()
    /**
     * Can be called again on the same drive with a new option; hideLoading first leaves only one
     * loading prompt showing.
     */
    open fun init (option: RCDeviceOption) {
        this.deviceOption = option;
        this.isDistroy = false;
        hideLoading();
        showLoading(ShowLoadingOptions(
            "设备连接中,请稍后",
            true
        ));
        // The Bluetooth check runs synchronously, so a Bluetooth-off failure is logged before the
        // log entry that permissions are being requested.
        this.requestPremission();
        if (this.deviceOption.logger != null) {
            this.deviceOption.logger?.invoke(object : UTSJSONObject() {
                var opt: String = "requestPremission";
                var msg: String = "LanlaNixDrivec开始请求权限";
            });
        }
    }
    /**
     * Sets the flag first so that timers already armed see it when they fire.
     */
    open fun Distroy () {  
        this.isDistroy = true;
        // Must run before device is cleared, since disconnect reads device.
        this.disconnect();
        val appContext = UTSAndroid.getAppContext();
        if (appContext != null) {
            ScanManager.cancelDiscovery(appContext);
        }
        this.isConnect = false;
        this.isScan = false;
        this.device = null;
        this.mDeviceStatesListener = null;
        this.mWLocationListener = null;
        // Cleared listeners are rebuilt by the next connect or scanDevice.
        this.mNMEAListener = null;
        this.mOnScanListener = null;
    }
    /**
     * Built on the first connect and then reused on later connects until Distroy clears them.
     */
    private var mDeviceStatesListener: mDeviceStatesListener? = null; 
    private var mWLocationListener: mWLocationListener? = null;   
    private var mNMEAListener: mNMEAListener? = null;     
    open fun requestPremission () { 
        val systeminfo = getSystemSetting();
        
        // Stops before any permission prompt and reports 82510002.
        if ( systeminfo.bluetoothEnabled == false ) {
            hideLoading();
            val fail = RCDeviceApiFailImpl(82510002);
            if (this.deviceOption.connFail != null) {
                this.deviceOption.connFail?.invoke(fail);
            }
            if (this.deviceOption.logger != null) {
                this.deviceOption.logger?.invoke(object : UTSJSONObject() {
                    var opt: String = "requestPremissionFail";
                    var msg: String = "蓝牙没有打开";
                });
            }
            return
        }
        console.log("123322222222222222");
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are the runtime Bluetooth permissions on Android 12
        // and later; BLUETOOTH and BLUETOOTH_ADMIN cover earlier versions.
        val permissionsgroup = _uA(
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"
        );
        // The first callback runs on grant and the second on denial; the !! throws if no uni
        // activity exists.
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!,
            permissionsgroup,
            { allRight, grantedList -> 
                // A drive torn down while the request was open neither scans nor connects.
                if (this.isDistroy) return@requestSystemPermission
                // A null device leads connDevice to scanDevice.
                this.connDevice(this.device);
                if (this.deviceOption.logger != null) {
                    this.deviceOption.logger?.invoke(object : UTSJSONObject() {
                        var opt: String = "connDevice";
                        var msg: String = "开始连接设备";
                    });
                }
            },
            { doNotAskAgain, grantedList -> 
                hideLoading();
                // Denial reports 82510003 and hides the prompt.
                val fail = RCDeviceApiFailImpl(82510003);
                if (this.deviceOption.connFail != null) {
                    this.deviceOption.connFail?.invoke(fail);
                }
                if (this.deviceOption.logger != null) {
                    this.deviceOption.logger?.invoke(object : UTSJSONObject() {
                        var opt: String = "requestPremissionFail";
                        var msg: String = "用户拒绝了部分或全部权限请求";
                    });
                }
            }
        );
    }
    /**
     * Acts only when a device is held and marked connected, so repeated calls do nothing.
     */
    open fun disconnect () {
        if (this.device != null && this.isConnect == true) {
            this.device!!.disconnect();
            this.isConnect = false;
        }
    }
    /**
     * Does nothing if there is no app context.
     */
    open fun stopScan () { 
        val appContext = UTSAndroid.getAppContext();
        if (appContext != null) {
            ScanManager.stopScan(appContext);
        }
    }

    /**
     * Without an app context nothing is stored or registered.
     */
    open fun connect (device: Device) {
        val appContext = UTSAndroid.getAppContext()
        if (appContext != null) {
            this.device = device
            // Reuses existing listeners, so reconnects register the same instances.
            this.mDeviceStatesListener = this.mDeviceStatesListener ?: mDeviceStatesListener(this);
            this.mWLocationListener = this.mWLocationListener ?: mWLocationListener(this);
            this.mNMEAListener = this.mNMEAListener ?: mNMEAListener(this);
            device.registerSatesListener(this.mDeviceStatesListener as DeviceStatesListener)
            device.registerLocationListener(this.mWLocationListener as WLocationListener); // 经纬度监听
            device.setNMEAListener(this.mNMEAListener as NMEAListener);
            // Connects once the listeners are set, so a fast link's connected state is not missed.
            device.connect(appContext)
            // Six sentence types are enabled: GGA, GSV, GSA, GLL, GMC and VTG.
            device.setNMEAEnable(NMEA.GGA, true);
            device.setNMEAEnable(NMEA.GSV, true);
            device.setNMEAEnable(NMEA.GSA, true);
            device.setNMEAEnable(NMEA.GLL, true);
            device.setNMEAEnable(NMEA.GMC, true);
            device.setNMEAEnable(NMEA.VTG, true);
            // The 1 Hz interval is set 5000 ms after the connect call.
            setTimeout(fun(){
                device.setInterval(DeviceInterval.HZ_1);
            }, 5000);
        }
    }

    /**
     * Entered from the permission grant with the held device.
     */
    open fun connDevice (device: Device?) {
        if (device != null) {
            this.connect(device);
            // If isConnect is still not true 5000 ms later and the drive is not torn down, the
            // caller gets 82510006; the link is left as it is.
            setTimeout(fun(){
                if (
                    this.isConnect != true && 
                    this.isDistroy == false
                ) {
                    hideLoading();
                    val fail = RCDeviceApiFailImpl(82510006);
                    if (this.deviceOption.connFail != null) {
                        this.deviceOption.connFail?.invoke(fail);
                    }
                }
            }, 5000);
        } else {
            this.scanDevice();
        } 
    }
    /**
     * Non-null while a scan started by scanDevice is in progress, which keeps a second call from
     * starting another.
     */
    private var mOnScanListener: mOnScanListener? = null;
    open fun scanDevice () {
        if (this.mOnScanListener == null) {
            this.mOnScanListener = mOnScanListener(
                this
            );
            val appContext = UTSAndroid.getAppContext();
            if (appContext != null) {
                ScanManager.scanBluetoothDevice(
                    appContext,
                    this.mOnScanListener!!
                );
            }
        }
        // Each call arms its own 5000 ms timer, even when a scan was already running.
        setTimeout(fun(){
            if (
                this.isScan != true && 
                this.isDistroy == false
            ) {
                hideLoading();
                val fail = RCDeviceApiFailImpl(82510006);
                if (this.deviceOption.connFail != null) {
                    this.deviceOption.connFail?.invoke(fail);
                }
                val appContext = UTSAndroid.getAppContext();
                if (appContext != null) {
                    ScanManager.stopScan(appContext);
                }
                // A later scanDevice call starts a fresh scan.
                this.mOnScanListener = null;
            }
        }, 5000);
    }
}
