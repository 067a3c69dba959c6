/*
 * Chooses an ActivityCompat implementation by the device's API level.
 */
package com.google.android.ublib.app;

import android.app.Activity;
import android.os.Build;

/**
 * Helpers for {@link ActivityCompat}.
 */
public class ActivityCompatUtils {
    public static ActivityCompat makeActivityCompat(Activity activity) {
        // Level 11 and above use the platform calls; lower levels get the fallback.
        if (Build.VERSION.SDK_INT >= 11) {
            return new HoneycombActivityCompat(activity);
        } else {
            return new FroyoActivityCompat(activity);
        }
    }
}
