/*
 * Declares the module's failure type as an IUniError with a numeric errCode.
 */
package uts.sdk.modules.rcDevice

import io.dcloud.uniapp.IUniError

//错误信息
interface RCDeviceApiFail : IUniError {
    override var errCode: Number
}
