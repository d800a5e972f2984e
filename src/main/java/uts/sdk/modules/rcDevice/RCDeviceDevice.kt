package uts.sdk.modules.rcDevice

import io.dcloud.uts.UTSJSONObject

/**
 * What connSuccess gets: { ret: 0, device }, built with _uO.
 */
typealias RCDeviceDevice = UTSJSONObject
