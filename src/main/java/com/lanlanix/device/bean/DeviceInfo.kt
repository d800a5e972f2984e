package com.lanlanix.device.bean

import com.lanlanix.device.util.FileUtil

/**
 * @Description: 设备信息
 */
data class DeviceInfo(
    val model: String,                  //设备型号
    val deviceID: String,               //设备ID
    val productNameZH: String,          //中文名称
    val productNameEN: String,          //英文名称
    val serialNumber: String,           //SN序列号
    val firmwareVersion: String,        //固件版本
    val hardwareVersion: String,        //硬件版本
) {
    /**
     * Description: 设备型号是否匹配附件规则
     */
    fun isAttachmentEnable(): Boolean = FileUtil.attachmentPattern.matcher(model).matches()
}
