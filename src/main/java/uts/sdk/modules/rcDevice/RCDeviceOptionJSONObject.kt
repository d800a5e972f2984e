/*
 * Mirrors RCDeviceOption as a UTSJSONObject: its five strings are lateinit and throw if read
 * unset, and its callbacks are nullable UTSCallback values.
 */
package uts.sdk.modules.rcDevice

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RCDeviceOptionJSONObject : UTSJSONObject() {
    open lateinit var type: String
    open lateinit var model: String
    open lateinit var device: String
    open lateinit var opt: String
    open lateinit var connName: String
    open var connSuccess: UTSCallback? = null
    open var connFail: UTSCallback? = null
    open var data: UTSCallback? = null
    open var logger: UTSCallback? = null
}
