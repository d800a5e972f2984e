// Stand-in for the uni-app x host runtime's io.dcloud.uts.UTSAndroid (the host is not to be had): the app's
// context, the page's Activity the host runs (set by the host), and permission requests answered from the
// permissions the context holds (no dialog is shown).
package io.dcloud.uts

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    @Volatile
    private var activity: Activity? = null

    /** The host hands in the Activity its pages run in. */
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getAppContext(): Context? = ActivityThread.currentApplication()

    fun getUniActivity(): Activity? = activity

    /** Answers later on the main thread: success(true, all) when every permission is held, else fail(false, held). */
    fun requestSystemPermission(
        context: Activity,
        requestPermission: List<String>,
        success: (allRight: Boolean, grantedList: List<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: List<String>) -> Unit
    ) {
        Handler(Looper.getMainLooper()).post {
            val granted = requestPermission.filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            if (granted.size == requestPermission.size) success(true, granted) else fail(false, granted)
        }
    }
}
