/*
 * Runnable that delivers one location to the device's location listener, if one is registered when
 * it runs.
 */
package com.lanlanix.device

import com.lanlanix.device.bean.WLocation

internal class LocationNotifier(val device: AbstractDevice, val location: WLocation):Runnable {
    override fun run() {
        device.locationListener?.onReceiveLocation(location)
    }

}
