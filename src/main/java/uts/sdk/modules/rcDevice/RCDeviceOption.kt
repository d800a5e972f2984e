/*
 * Carries the type, model, device, connName and opt strings a caller supplies, plus four optional
 * callbacks that default to null; LanlaNixDrive reads logger and connFail.
 */
package uts.sdk.modules.rcDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RCDeviceOption (
    @JsonNotNull
    open var type: String,
    @JsonNotNull
    open var model: String,
    @JsonNotNull
    open var device: String,
    @JsonNotNull
    open var connName: String,
    @JsonNotNull
    open var opt: String,
    open var logger: ((res: Any) -> Unit)? = null,
    open var connSuccess: ((res: RCDeviceDevice) -> Unit)? = null,
    open var connFail: ((res: Any) -> Unit)? = null,
    open var data: ((res: String) -> Unit)? = null,
): UTSObject()
