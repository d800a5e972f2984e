/*
 * Keeps one shared drive in a companion field. getInstance creates it on first use from the
 * option's type and model and returns it on later calls. destroy calls its Distroy and clears the
 * field, so the next getInstance can create a fresh drive.
 */
package uts.sdk.modules.rcDevice

open class RCDeviceManager {
    companion object {
        /**
         * Holds at most one drive, either LanlaNixDrive or RTKDrive, typed as Any.
         */
        private var DriveInstance: Any? = null
        //销毁
        fun destroy() {
            // Once the first branch clears the field, the second check fails, so Distroy runs at
            // most once; a null or other-typed value is left as it is.
            if (this.DriveInstance is LanlaNixDrive) {
                val drive = this.DriveInstance as LanlaNixDrive
                drive.Distroy()
                this.DriveInstance = null
            }
            if (this.DriveInstance is RTKDrive) {
                val drive = this.DriveInstance as RTKDrive
                drive.Distroy()
                this.DriveInstance = null
            }
        }

        //唯一
        fun getInstance(option: RCDeviceOption): Any? {
            // A stored drive is returned even if this option asks for another model; for example,
            // once a qxwz option has created an RTKDrive, a lanlanix option still gets that
            // RTKDrive.
            if (this.DriveInstance == null) {
                if (option.type == "positioner") {
                    if (option.model == "lanlanix") {
                        this.DriveInstance = LanlaNixDrive(option)
                        return this.DriveInstance
                    } else if (option.model == "qxwz") {
                        this.DriveInstance = RTKDrive(option)
                        return this.DriveInstance
                    }
                }
            } else {
                return this.DriveInstance
            }
            // Reached for any type other than "positioner" or for an unknown model; nothing is
            // stored, so a later call can still create a drive.
            return null
        }

    }
}
