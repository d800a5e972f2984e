/*
 * Runnable that hands a captured laser state to the device's states listener, if one is set.
 */
package com.lanlanix.device

internal class LaserStateNotifier(val device: AbstractDevice, val laserOpen:Boolean) :Runnable{
    override fun run() {
        device.statesListener?.onLaserStateChange(laserOpen)
    }
}
