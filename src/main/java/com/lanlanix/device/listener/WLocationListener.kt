/*
 * Delivers each WLocation, or an error as an Int code with message text.
 */
package com.lanlanix.device.listener

import com.lanlanix.device.bean.WLocation

interface WLocationListener {
    fun onReceiveLocation(location: WLocation)
    fun onError(errCode: Int, message: String)
}
