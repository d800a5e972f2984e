/*
 * Picks the datum that ServerResponseCallback passes on to the correction sources it builds.
 */
package com.lanlanix.device

/**
 * Coordinate system of the positions and corrections; CGCS2000 is sent to the servers as its own code.
 */
enum class CoordinateSystem {
    WGS84, CGCS2000
}
