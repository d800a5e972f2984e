package com.lanlanix.device.listener

import com.lanlanix.device.bean.SatelliteInfo

interface SatelliteListener {
    fun onReceiveSatellite(satelliteList: List<SatelliteInfo>)
}
