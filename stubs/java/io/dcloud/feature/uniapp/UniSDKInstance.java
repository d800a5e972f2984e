// Stand-in for the uni-app host SDK's page instance behind UniModule.mUniSDKInstance (the host is not to be had):
// it carries the host's Context (an Activity when the page has one).
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
