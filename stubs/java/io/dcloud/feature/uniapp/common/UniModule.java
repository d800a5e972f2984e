// Stand-in for the uni-app host SDK's io.dcloud.feature.uniapp.common.UniModule (the host is not to be had):
// the base of a module; the host sets mUniSDKInstance and forwards the activity's permission results and
// destruction to it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
