/*
 * Single callback that hands over an IntArray of pack indexes.
 */
package com.lanlanix.device.listener

interface PackListener {
    fun onPackCallback(packIndex: IntArray)
}
