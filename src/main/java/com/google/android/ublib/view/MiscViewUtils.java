package com.google.android.ublib.view;

import android.os.Build;

/**
 * Static helpers only.
 */
public class MiscViewUtils {

    /**
     * Returns the style attribute for popup menus: "popupMenuStyle" from API 11 on,
     * "popupWindowStyle" before.
     */
    public static int getPopupMenuStyle() {
        // popupMenuStyle exists only from API 11, so older platforms fall back to
        // popupWindowStyle.
        return Build.VERSION.SDK_INT >= 11
                ? android.R.attr.popupMenuStyle : android.R.attr.popupWindowStyle;
    }
}
