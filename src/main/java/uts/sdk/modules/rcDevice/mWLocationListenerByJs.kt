/*
 * Adds ByJs entry points that pass each location update and each error unchanged to the matching
 * inherited mWLocationListener handlers.
 */
package uts.sdk.modules.rcDevice

import com.lanlanix.device.bean.WLocation

open class mWLocationListenerByJs(lanlaNixDrive: LanlaNixDrive) : mWLocationListener(lanlaNixDrive) {
    open fun onReceiveLocationByJs (location: WLocation) {
        onReceiveLocation(location)
    }
    /**
     * The error code and message reach onError in the same order.
     */
    open fun onErrorByJs (errCode: Int, message: String) {
        onError(errCode, message)
    }

}
