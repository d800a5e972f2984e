/*
 * Lets script code send an NMEA string through the same logging path.
 */
package uts.sdk.modules.rcDevice

open class mNMEAListenerByJs(lanlaNixDrive: LanlaNixDrive): mNMEAListener(lanlaNixDrive) {
     open fun onReceiveNMEAByJs(str: String) {
         return onReceiveNMEA(str)
    }

}
