package com.google.android.ublib.app;

/**
 * Implementations are picked by ActivityCompatUtils from the running API level.
 */
public interface ActivityCompat {
    boolean isChangingConfigurations();

    /**
     * UB port version of {@link android.app.ActivityManager#getLauncherLargeIconSize()}.
     */
    int getLauncherLargeIconSize();
}
