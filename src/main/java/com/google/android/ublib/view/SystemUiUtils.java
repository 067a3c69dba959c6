/*
 * Builds a SystemUi for a view: platform-backed on API 11 and above, emulated below.
 */
package com.google.android.ublib.view;

import android.os.Build;
import android.view.View;

/**
 * Helpers for ICS UI.
 */
public class SystemUiUtils {

    public static SystemUi makeSystemUi(View view) {
        return (Build.VERSION.SDK_INT >= 11)
                ? new HoneycombSystemUi(view) : new FroyoSystemUi(view);
    }
}
