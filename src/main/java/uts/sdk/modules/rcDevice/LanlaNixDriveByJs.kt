/*
 * Exposes a LanlaNixDrive to script callers. It turns a RCDeviceOptionJSONObject into the
 * RCDeviceOption that the base class takes, and adds ByJs methods that pass straight through to
 * the base methods. The four callbacks are wrapped in lambdas that forward a result only when the
 * matching JSON field is non-null, so a caller may leave any of them unset.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.Device

open class LanlaNixDriveByJs(option:RCDeviceOptionJSONObject) : LanlaNixDrive( RCDeviceOption(
    option.type,
    option.model,
    option.device,
    option.connName,
    option.opt,
    {
        res -> option.logger?.invoke(res)
    },
    {
        res -> option.connSuccess?.invoke(res)
    },
    {
        res -> option.connFail?.invoke(res)
    },
    {
        res -> option.data?.invoke(res)
    }
))
{
    // Builds the same wrapped option as the constructor and hands it to init, so a driver can take
    // new settings after it is constructed.
    open fun initByJs(option:RCDeviceOptionJSONObject){
        return  init(RCDeviceOption(
            option.type,
            option.model,
            option.device,
            option.connName,
            option.opt,
            {
                    res -> option.logger?.invoke(res)
            },
            {
                    res -> option.connSuccess?.invoke(res)
            },
            {
                    res -> option.connFail?.invoke(res)
            },
            {
                    res -> option.data?.invoke(res)
            }
        ))
    }
    open fun DistroyByJs(){
        return Distroy()
    }
    open fun requestPremissionByJs(){
        return requestPremission()
    }
    //断开设备
    open fun disconnectByJs(){
        return disconnect()
    }
    //停止扫描
    open fun stopScanByJs(){
        return stopScan()
    }
    open fun connectByJs(device: Device) {
        return  connect(device)
    }
    open fun connDeviceByJs(device:Device?){
        return connDevice(device)
    }
    open fun scanDeviceByJs(){
        return scanDevice()
    }
}
