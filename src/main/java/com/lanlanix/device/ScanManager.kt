/*
 * Entry point for finding devices: it maps Bluetooth devices to the matching Device
 * implementation, probes USB serial ports and runs classic Bluetooth discovery. Discovery state is
 * process-wide, because the listener and the registered receiver live in this object. Starting a
 * new Bluetooth scan therefore first stops the previous one. Discovery broadcasts go to the
 * receiver built by getReceiver, while a USB device is reported straight to the callback during
 * the call.
 */
package com.lanlanix.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.lanlanix.device.listener.OnScanListener
import com.lanlanix.device.util.FileUtil
import com.lanlanix.device.util.LogUtil

object ScanManager {
    /**
     * Exposed as a plain field for Java callers. scanBluetoothDevice sets it, stopScan leaves it
     * as it is, and only cancelDiscovery clears it.
     */
    @JvmField
    var scanListener: OnScanListener? = null

    // The receiver of the running scan, unregistered when the scan stops or is cancelled.
    private var receiver: BroadcastReceiver? = null

    /**
     * 通过蓝牙设备实例获取设备
     */
    fun getDevice(device: BluetoothDevice): Device {
        // Only LE-only devices go through the name checks; classic, dual-mode and unknown types
        // become BluetoothDeviceConnection. For example, an LE device named "WHand-1" becomes
        // BleDevice2, and "BDL-7" becomes BleDevice3 on API 29 and up. An LE device with no name
        // falls through to BleDevice with GenericBleConfig.
        return if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
            if (device.name?.startsWith("BDL") == true || device.name?.startsWith("LanlanixBLE") == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    BleDevice3(
                        device = device,
                        config = DefaultBleConfig()
                    )
                } else {
                    BleDevice(
                        device = device,
                        config = DefaultBleConfig()
                    )
                }

            } else if (device.name?.startsWith("WHand") == true || device.name?.startsWith("ZTSZ") == true ||
                device.name?.startsWith("Tv") == true
            ) {
                BleDevice2(
                    device = device
                )
            } else {
                BleDevice(
                    device = device,
                    config = GenericBleConfig()
                )
            }
        } else {
            BluetoothDeviceConnection(device)
        }
    }

    /**
     * 通过蓝牙设备号获取设备
     */
    @JvmStatic
    fun getDevice(context: Context, mac: String): Device? {
        val bluetoothManager: BluetoothManager? =
            ContextCompat.getSystemService(context, BluetoothManager::class.java)
        // Returns null only when no BluetoothManager service exists. Otherwise the address always
        // yields a BluetoothDeviceConnection, whatever the device type. getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        bluetoothManager?.let { manager ->
            val bluetoothAdapter: BluetoothAdapter = manager.adapter
            val device = bluetoothAdapter.getRemoteDevice(mac)
            return BluetoothDeviceConnection(device)
        }
        return null
    }

    /**
     * 取消蓝牙查找
     */
    @JvmStatic
    fun cancelDiscovery(context: Context) {
        // Unlike stopScan, this also clears the listener.
        scanListener = null
        receiver?.let { context.applicationContext.unregisterReceiver(it) }
        receiver = null
        val bluetoothManager: BluetoothManager? =
            ContextCompat.getSystemService(context, BluetoothManager::class.java)
        bluetoothManager?.let { manager ->
            val bluetoothAdapter: BluetoothAdapter = manager.adapter
            //判断蓝牙是否开启
            if (bluetoothAdapter.state == BluetoothAdapter.STATE_ON) {
                //停止扫描
                bluetoothAdapter.cancelDiscovery()
            }
        }
    }

    /**
     * 获取手机设备
     */
    @JvmStatic
    fun getPhoneDevice(): Device {
        return PhoneDevice()
    }

    /**
     * 扫描蓝牙 搜索到的蓝牙广播在onReceive执行
     */
    @JvmStatic
    fun scanBluetoothDevice(context: Context, callback: OnScanListener) {

        //取消正在进行的搜索
        stopScan(context)

        // If Bluetooth is off, nothing is registered, and the listener from an earlier scan stays
        // in place.
        val bluetoothManager: BluetoothManager? =
            ContextCompat.getSystemService(context, BluetoothManager::class.java)
        bluetoothManager?.let { manager ->
            val bluetoothAdapter: BluetoothAdapter = manager.adapter
            //判断蓝牙是否开启
            if (bluetoothAdapter.state == BluetoothAdapter.STATE_ON) {

                scanListener = callback

                //注册广播
                val intentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
                // The receiver gets discovery-start broadcasts as well as found-device ones.
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                // A new receiver is made for each scan. stopScan above has already unregistered
                // any previous one, so at most one stays registered.
                receiver = getReceiver()
                // Registering and unregistering both go through the application context, so the
                // same Context is used for both whichever context the caller passes.
                context.applicationContext.registerReceiver(receiver, intentFilter)

                //如果没有在搜索，直接开始搜索
                if (!bluetoothAdapter.isDiscovering) {
                    bluetoothAdapter.startDiscovery()
                } else {
                    //如果正在搜索，就先取消
                    bluetoothAdapter.cancelDiscovery()
                    //再开启搜索
                    bluetoothAdapter.startDiscovery()
                }
            }
        }
    }

    /**
     * 扫描蓝牙和USB设备
     */
    @JvmStatic
    fun scanDevice(context: Context, callback: OnScanListener) {
        // USB probing runs first and synchronously, so a serial device is reported to the callback
        // before Bluetooth discovery begins.
        scanSerialDevice(context,callback)
        scanBluetoothDevice(context,callback)
    }

    /**
     * 扫描usb设备
     */
    @JvmStatic
    fun scanSerialDevice(context: Context, callback: OnScanListener){
        val usbManager = ContextCompat.getSystemService(context, UsbManager::class.java)
        usbManager?.let {

            // Only the three vendor/product pairs listed here are probed, since the prober is
            // built from this table alone.
            val customTable = ProbeTable()
                .addProduct(
                    0x0483,       // Vendor ID: STM32
                    0x5740,    // Product ID
                    CdcAcmMultipleConfigSerialDriver::class.java
                )
                .addProduct(
                    0x1A86,
                    0x7523,
                    Ch34xSerialDriver::class.java
                )
                .addProduct(
                    0x1A86,
                    0x5523,
                    Ch34xSerialDriver::class.java
                )


            val customProber = UsbSerialProber(customTable)

            //找到所有Usb驱动
            val availableDrivers = customProber.findAllDrivers(it)
            // When several ports match, only the first driver found is reported; when none match,
            // the callback is not called.
            if (availableDrivers.isNotEmpty()) {

                val driver: UsbSerialDriver = availableDrivers[0]
                callback.onScanDevice(
                    UsbSerialDevice(
                        driver
                    )
                )
            }
        }
    }

    /**
     * 停止扫描蓝牙设备
     */
    @JvmStatic
    fun stopScan(context: Context) {
        // Clearing the field right after unregistering keeps a second call from unregistering the
        // same receiver twice.
        receiver?.let { context.applicationContext.unregisterReceiver(it) }
        receiver = null
        val bluetoothManager: BluetoothManager? =
            ContextCompat.getSystemService(context, BluetoothManager::class.java)
        bluetoothManager?.let { manager ->
            val bluetoothAdapter: BluetoothAdapter = manager.adapter
            // Cancelling needs BLUETOOTH_SCAN granted and a discovery in progress. Otherwise the
            // discovery is left as it is.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED && bluetoothAdapter.isDiscovering
            ) {
                LogUtil.i("scan stop ")
                bluetoothAdapter.cancelDiscovery()
            }
        }
    }

    /**
     * Null or empty names are rejected; otherwise the whole name must match the FileUtil.name
     * pattern, not just a part of it.
     */
    fun checkDeviceName(name: String?): Boolean {
        return if (name.isNullOrEmpty()) {
            false
        } else FileUtil.name.matcher(name).matches()
    }

    /**
     * Each call returns a new DiscoveryReceiver; only the instance kept in receiver is ever
     * unregistered.
     */
    fun getReceiver(): BroadcastReceiver {
        return DiscoveryReceiver()
    }

}
