/*
 * Sends messages to Android Log under one fixed tag, and only while isShowLog is true, which is
 * false by default.
 */
package com.lanlanix.device.util

import android.util.Log

object LogUtil {
    var isShowLog = false
    fun i(message:String){
        if(isShowLog) {
            Log.i("acmegnss", message)
        }
    }
    fun e(message: String) {
        if (isShowLog) {
            Log.e("acmegnss", message)
        }
    }
}
