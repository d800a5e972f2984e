// Stand-in for the uni-app x host's API functions io.dcloud.uniapp.extapi (uni.getSystemSetting, uni.showLoading,
// uni.hideLoading; the host is not to be had): Bluetooth state from the adapter; the loading dialog is not
// drawn.
package io.dcloud.uniapp.extapi

import android.bluetooth.BluetoothManager
import android.content.Context
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions

class GetSystemSettingResult(val bluetoothEnabled: Boolean?)

fun getSystemSetting(): GetSystemSettingResult {
    val manager = UTSAndroid.getAppContext()?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
    return GetSystemSettingResult(manager?.adapter?.isEnabled == true)
}

fun showLoading(options: ShowLoadingOptions) {
}

fun hideLoading() {
}
