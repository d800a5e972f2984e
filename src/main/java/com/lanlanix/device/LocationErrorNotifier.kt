package com.lanlanix.device

/**
 * Captures the code and message now; notifyError does nothing if no location listener is set.
 */
internal class LocationErrorNotifier(
    private val manager: AbstractDevice,
    private val errorCode: Int,
    private val errorMessage: String
) {
    fun notifyError() {
        manager.locationListener?.onError(errorCode, errorMessage)
    }
}
