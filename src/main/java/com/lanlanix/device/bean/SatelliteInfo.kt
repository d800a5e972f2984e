package com.lanlanix.device.bean

/**
 * @Description: 卫星类
 */
data class SatelliteInfo(
    val type: String,    //BD:北斗,GP:GPS
    val isUsed: Boolean, //是否使用
    val cn0: Map<String, Int>,  //卫星实际信噪比,STB+Number
    val elev: Int,  //卫星仰角
    val azi: Int,   //卫星方位角
    val prn: Int,   //卫星PRN号
)
