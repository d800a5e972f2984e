/*
 * Gives JS callers the same singleton access as RCDeviceManager, turning the JSON-object option
 * into an RCDeviceOption whose lambdas forward to the optional callbacks.
 */
package uts.sdk.modules.rcDevice

open class RCDeviceManagerByJs : RCDeviceManager() {
    companion object {
        //销毁
        fun destroyByJs() {
            RCDeviceManager.destroy()
        }

        //唯一
        fun getInstanceByJs(option: RCDeviceOptionJSONObject): Any? {
            // Builds the option the same way as RCDeviceHandlerByJs; the option is used only if
            // this call creates the drive, since an existing drive is returned unchanged.
            return RCDeviceManager.getInstance(
                RCDeviceOption(
                    option.type, option.model, option.device, option.connName, option.opt,
                    { res: Any ->
                        option.logger?.invoke(res)
                    },
                    { res: RCDeviceDevice ->
                        option.connSuccess?.invoke(res)
                    },
                    { res: Any ->
                        option.connFail?.invoke(res)
                    },
                    { res: String ->
                        option.data?.invoke(res)
                    }
                )
            )
        }

    }
}
