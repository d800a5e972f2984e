package com.lanlanix.device

/**
 * type is the sentence tag; setNMEAEnable prefixes it with "**".
 */
enum class NMEA(val type: String)  {
    GGA("GGA"), GSV("GSV"), GSA("GSA"), GMC("GMC"), VTG("VTG"), GLL("GLL");
}
