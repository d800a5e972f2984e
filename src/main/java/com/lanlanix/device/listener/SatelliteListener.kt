/*
 * Delivers lists of SatelliteInfo; the companion's convertFrom always returns an empty list,
 * whatever location it is given.
 */
package com.lanlanix.device.listener

import com.lanlanix.device.bean.SatelliteInfo
import com.lanlanix.device.bean.WLocation

interface SatelliteListener {
    fun onReceiveSatellite(satelliteList: List<SatelliteInfo>)

    companion object {
        /**
         * The satellites a location names: a location holds only counts, no per-satellite records.
         */
        fun convertFrom(location: WLocation): List<SatelliteInfo> = emptyList()
    }
}
