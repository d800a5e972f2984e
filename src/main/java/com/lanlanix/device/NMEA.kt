/*
 * NMEA sentence kinds; setNMEAEnable sends type prefixed by two asterisks.
 */
package com.lanlanix.device

enum class NMEA(val type: String)  {
    GGA("GGA"), GSV("GSV"), GSA("GSA"), GMC("RMC"), VTG("VTG"), GLL("GLL");
}
