package com.lanlanix.device.bean

/**
 * @Description: 设备端Ntrip账号配置数据
 */
data class DeviceNtripAccount(
    val ip: String,
    val port: Int,
    val account: String,
    val password: String,
    val mountPoint: String,
    val mode: Int,
)
