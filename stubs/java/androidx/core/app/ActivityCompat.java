// Stand-in for androidx.core's androidx.core.app.ActivityCompat (androidx is not served here): the same static
// calls, done with the Android framework's own permission calls.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Calls Activity.requestPermissions, which exists only from API 23; androidx answers older
     * levels itself through onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
