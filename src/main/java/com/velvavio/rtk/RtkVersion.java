/*
 * Builds a one-line description from handevice's SDK version and a fixed note on the link
 * protocols.
 */
package com.velvavio.rtk;

/**
 * Build information of the SDK.
 */
public class RtkVersion {
    public static String getVersionInfo() {
        return "handevice " + handevice.getSdkVersion() + ", NMEA 0183 / AT over Bluetooth SPP";
    }
}
