package uts.sdk.modules.rcDevice

import io.dcloud.uniapp.UniError

open class LanlaNixApiFailImpl : UniError, LanlaNixApiFail {
    constructor(errCode: Number) : super() {
        this.errSubject = "rc-device-lanlanix";
        this.errCode = errCode;
        // A code absent from LanlaNixErrors still builds an error, with a blank message.
        this.errMsg = LanlaNixErrors.get(errCode) ?: "";
    }
}
