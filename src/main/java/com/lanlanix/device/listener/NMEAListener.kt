/*
 * Callback that is handed NMEA text as a String.
 */
package com.lanlanix.device.listener

interface NMEAListener {
    fun onReceiveNMEA(str: String)
}
