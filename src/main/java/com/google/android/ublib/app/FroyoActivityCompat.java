/*
 * ActivityCompat fallback for API levels below 11, answering from fixed values and library
 * resources.
 */
package com.google.android.ublib.app;

import android.app.Activity;

import com.google.android.ublib.LibR;

/**
 * ActivityCompat for Froyo.
 */
public class FroyoActivityCompat implements ActivityCompat {

    private final Activity mActivity;

    public FroyoActivityCompat(Activity activity) {
        mActivity = activity;
    }

    public boolean isChangingConfigurations() {
        // Constant: no configuration change is ever reported.
        return false;
    }

    public int getLauncherLargeIconSize() {
        // Size comes from a library dimension resource.
        return mActivity.getResources().getDimensionPixelSize(LibR.dimen.launcher_large_icon_size);
    }
}
