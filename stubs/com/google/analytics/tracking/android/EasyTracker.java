// Stand-in for Google Analytics' EasyTracker, which the registry does not serve: the analytics
// service is not rebuilt, so it records nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return sInstance;
    }

    /**
     * Both hooks do nothing here, where the library's record the activity's start and stop.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
