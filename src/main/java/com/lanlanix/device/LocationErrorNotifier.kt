/*
 * Delivers a stored error code and message to the device's location listener, if present.
 */
package com.lanlanix.device

internal class LocationErrorNotifier(
    private val device: AbstractDevice,
    private val errorCode: Int,
    private val errorMessage: String
) {
    fun notifyError() {
        device.locationListener?.onError(errorCode, errorMessage)
    }
}
