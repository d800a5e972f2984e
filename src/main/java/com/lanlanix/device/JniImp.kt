/*
 * Kotlin bindings to the native "device" library, which is loaded the first time the companion
 * object is used. Kotlin callers use instance, and Java callers can use the static field or
 * getInstance.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.DeviceListener
import com.lanlanix.device.listener.PackListener

class JniImp {

    external fun setDeviceCallback(listener: DeviceListener)
    external fun setPackCallback(listener: PackListener)
    external fun injectData(byteArray:ByteArray)
    external fun getFixData(byteArray: ByteArray):ByteArray
    external fun getFixDataList(byteArray: ByteArray,size:Int):List<ByteArray>
    external fun setCommand(str: ByteArray)
    external fun setSFRRate(rate: Int)
    external fun setMXRate(rate: Int)
    external fun setIMURate(rate: Int)
    external fun setRate(rate: Int,boo:Boolean)
    external fun setRTCMStatus(type:Int,isOpen:Boolean)
    external fun setRTCMWhitelist(rtcmType:Int,isOpen:Boolean)
    external fun setNMEAEnable(nmeaStr:String,enable: Boolean)
    external fun injectFixData(byteArray: ByteArray)
    external fun getRTCMType(data: ByteArray):IntArray
    external fun setDeviceId(sn:String,id:String)
    external fun update(path:String,extCode:String):Array<ByteArray?>
    external fun closeDeviceNtrip()
    external fun removeListener()
    external fun refreshDeviceInfo()
    external fun sendCheckFW()
    external fun startBDPA(appKey: String,appSecret: String,deviceId: String, deviceType: String, rootDir: String,logFlag:Int, logDir: String, socketDir: String, isWGS:Boolean)
    external fun setLocation(lat:Double,lon:Double,height:Double): ByteArray
    external fun setNtripConfig(ip:String,port: Int, mountPoint:String, account:String,mode: Int)
    /**
     * Nullable result; DiffTask.onBytes ignores null and keeps its earlier value.
     */
    external fun parseStationLocation(data: ByteArray?):DoubleArray?
    external fun injectNmea(data: String,length:Int)
    external fun injectEphemeris(data:ByteArray?,time:Long,lat:Double,lon:Double,alt:Double,type:String)
    external fun setLaserStatus(isOpen:Boolean)


    companion object {
        init {
            // Runs once when the class loads and before instance is created, so the native methods
            // are bound before any call.
            System.loadLibrary("device")
        }
        @JvmField
        val instance = JniImp()

        fun getInstance() = instance
    }
}
