/*
 * ActivityCompat for API 11 and above that forwards each call to the wrapped activity or to its
 * ActivityManager system service.
 */
package com.google.android.ublib.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * ActivityCompat for Honeycomb.
 */
public class HoneycombActivityCompat implements ActivityCompat {

    private final Activity mActivity;

    public HoneycombActivityCompat(Activity activity) {
        mActivity = activity;
    }

    public boolean isChangingConfigurations() {
        return mActivity.isChangingConfigurations();
    }

    public int getLauncherLargeIconSize() {
    	// Looks up the activity service, casts it to ActivityManager and returns its launcher icon
    	// size.
    	return ((ActivityManager)(mActivity.getSystemService(Context.ACTIVITY_SERVICE))).getLauncherLargeIconSize();
    }
}
