/*
 * Builds a failure whose errMsg is looked up in RCDeviceErrors by errCode.
 */
package uts.sdk.modules.rcDevice

import io.dcloud.uniapp.UniError

//错误提示
open class RCDeviceApiFailImpl(errCode: Number) : UniError(), RCDeviceApiFail {
    init {
        this.errSubject = "rc-device"
        this.errCode = errCode
        // Codes missing from RCDeviceErrors, including every code in LanlaNixErrors, get an empty
        // errMsg.
        this.errMsg = RCDeviceErrors.get(errCode) ?: ""
    }
}
