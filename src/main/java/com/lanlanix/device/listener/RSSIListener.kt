/*
 * Callback handed a signal strength reading as an int.
 */
package com.lanlanix.device.listener

interface RSSIListener {
    fun onRSSIReceiver(rssi: Int)
}
