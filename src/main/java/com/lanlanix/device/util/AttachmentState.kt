/*
 * Closed set of five attachment states, from Attached to ExcessiveMovement.
 */
package com.lanlanix.device.util

enum class AttachmentState {
    Attached, Separated, DataLost, TooEarly, ExcessiveMovement
}
