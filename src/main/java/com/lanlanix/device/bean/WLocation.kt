/*
 * Extends Android's Location with extra positioning fields grouped under GPGGA, GPGSA and GPGSV
 * markers, filled by direct assignment or the refresh methods. Vertical accuracy is read from a
 * plain field of this class, and copyFrom copies one instance into another.
 */
package com.lanlanix.device.bean

import android.location.Location

/**
 * @Description: 位置类
 */
class WLocation(providerName: String) : Location(
    providerName,
) {

    /************************GPGGA******************************/
    var utc: String? = null
    var fixStatus: Int = 0// 定位状态
    var nSatsInUse: Int = 0// 定位卫星 0-12
    var diffAge: Float = 0f //差分延迟
    var hDOP: Double? = null//水平精度
    /**
     * Returns mVerticalAccuracy, so a value stored through Location's own setter is not what this
     * getter reports.
     */
    override fun getVerticalAccuracyMeters(): Float = mVerticalAccuracy
    /************************GPGGA******************************/

    var altitudeCorr: Float = 0f
    fun refreshHDOP(num: Double) {
        hDOP = num
    }

    /************************GPGSA******************************/
    var pDOP: Double? = null //位置精度
    var vDOP: Double? = null //高度精度

    /**
     * Built on first access as three zeros; the array reference never changes, so callers update
     * its elements in place.
     */
    val accXYZ by lazy {
        FloatArray(3).apply { for (i in 0..2) this[i] = 0f }
    }
    fun refreshPDOP(num: Double) {
        pDOP = num
    }
    /************************GPGSA******************************/

    /************************GPGSV******************************/
    var nSatsInView: Int = 0  // 可视卫星 0-12

    val palXYZ by lazy {
        FloatArray(3).apply { for (i in 0..2) this[i] = 0f }
    }
    var power: Int = 0 //手持机电量
    var mVerticalAccuracy: Float = 0f //垂直精度
    fun refreshVDOP(num: Double) {
        vDOP = num
    }

    /**
     * Copies the Location fields and every field of this class from other.
     */
    fun copyFrom(other: WLocation) {
        set(other)
        // set(other) only covers Location's own fields, so each field added here must also be
        // copied by hand.
        utc = other.utc; fixStatus = other.fixStatus; nSatsInUse = other.nSatsInUse; diffAge = other.diffAge
        hDOP = other.hDOP; pDOP = other.pDOP; vDOP = other.vDOP; altitudeCorr = other.altitudeCorr
        nSatsInView = other.nSatsInView; power = other.power; mVerticalAccuracy = other.mVerticalAccuracy
        // Copies elements into this instance's existing arrays, keeping their references.
        other.accXYZ.copyInto(accXYZ)
        other.palXYZ.copyInto(palXYZ)
    }
    /************************GPGSV******************************/
}
