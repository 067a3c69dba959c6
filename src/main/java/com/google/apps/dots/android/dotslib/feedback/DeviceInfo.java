/*
 * Collects a snapshot of the device, display, process memory, storage and app settings into one
 * map of labelled values. The get method reads system services and static build fields, and passes
 * repeated key groups to addMemoryInfo (three keys per memory category) and addDir (existence and
 * sizes per directory). A LinkedHashMap keeps insertion order, so anything that prints the entries
 * shows them grouped as written. Settings values come from a LocalPreferences built here from the
 * activity's Application, and the same AndroidUtil instance also supplies the Util.* keys.
 */
package com.google.apps.dots.android.dotslib.feedback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.os.Debug.MemoryInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.StrictChecker;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfo {
  public static Map<String, Object> get(Activity activity) {
    // Activity manager.
    ActivityManager activityManager = (ActivityManager) activity.getSystemService(
        Context.ACTIVITY_SERVICE);

    // Window manager.
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

    // Display metrics.
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);

    // Screen size.
    int screenLayoutSize = activity.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;

    // Memory.
    MemoryInfo mi = new MemoryInfo();
    // Fills mi with memory figures for the current process; the Debug.MemoryInfo fields are in
    // kilobytes.
    Debug.getMemoryInfo(mi);

    // Build info.
    Map<String, Object> info = new LinkedHashMap<String, Object>();
    info.put("Build.Manufacturer", Build.MANUFACTURER);
    info.put("Build.Model", Build.MODEL);
    info.put("Build.Brand", Build.BRAND);
    info.put("Build.Device", Build.DEVICE);
    info.put("Build.Board", Build.BOARD);
    info.put("Build.Product", Build.PRODUCT);
    info.put("Build.Type", Build.TYPE);
    info.put("Build.BuildId", Build.DISPLAY);
    info.put("Version.Codename", Build.VERSION.CODENAME);
    info.put("Version.Incremental", Build.VERSION.INCREMENTAL);
    info.put("Version.Release", Build.VERSION.RELEASE);
    info.put("Version.Sdk", Build.VERSION.SDK_INT);
    info.put("Display.Width", metrics.widthPixels);
    info.put("Display.Height", metrics.heightPixels);
    info.put("Display.Density", metrics.density);
    info.put("Display.ScaledDensity", metrics.scaledDensity);
    info.put("Display.DensityDpi", metrics.densityDpi);
    info.put("Display.xdpi", metrics.xdpi);
    info.put("Display.ydpi", metrics.ydpi);
    // The mask keeps only the size bits of screenLayout, so the stored value is one of the
    // Configuration.SCREENLAYOUT_SIZE_* constants rather than the whole flag word.
    info.put("Display.ScreenSize", screenLayoutSize);
    info.put("Memory.MemoryClass", activityManager.getMemoryClass());
    addMemoryInfo(info, "Memory.Dalvik", mi.dalvikPss, mi.dalvikPrivateDirty, mi.dalvikSharedDirty);
    addMemoryInfo(info, "Memory.Native", mi.nativePss, mi.nativePrivateDirty, mi.nativeSharedDirty);
    addMemoryInfo(info, "Memory.Other", mi.otherPss, mi.otherPrivateDirty, mi.otherSharedDirty);
    addMemoryInfo(info, "Memory.Total", mi.getTotalPss(), mi.getTotalPrivateDirty(),
        mi.getTotalSharedDirty());
    info.put("Storage.ExternalState", Environment.getExternalStorageState());
    // These calls only exist from the named API levels on, so on older devices the map simply
    // lacks these keys instead of failing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      info.put("Storage.ExternalIsEmulated", Environment.isExternalStorageEmulated());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      info.put("Storage.ExternalIsRemovable", Environment.isExternalStorageRemovable());
    }
    // The external directories can be null when external storage is unavailable; addDir then adds
    // no keys for that name.
    addDir(info, "Storage.ExternalFiles", activity.getExternalFilesDir(null));
    addDir(info, "Storage.ExternalCache", activity.getExternalCacheDir());
    addDir(info, "Storage.Files", activity.getFilesDir());
    addDir(info, "Storage.Cache", activity.getCacheDir());
    Application app = activity.getApplication();
    // AndroidUtil feeds StrictChecker, and both feed LocalPreferences; util is reused for the
    // Util.* keys below.
    AndroidUtil util = new AndroidUtil(app);
    StrictChecker strictChecker = new StrictChecker(util);
    LocalPreferences prefs = new LocalPreferences(app, util, strictChecker);
    info.put("Settings.PreferredLanguage", prefs.getPreferredLanguage());
    info.put("Settings.SyncEnabled", DotsSyncService.isPeriodicSyncEnabled(prefs));
    info.put("Settings.SyncOnlyIfCharging", prefs.getSyncOnlyIfCharging());
    info.put("Settings.SyncOnlyIfWifi", prefs.getSyncOnlyIfUnmeteredNetwork());
    info.put("Settings.InitialArchiveMode", prefs.getInitialArchiveMode());
    info.put("Settings.ContentDownloadMode", prefs.getContentDownloadMode());
    info.put("Settings.NotificationMode", prefs.getNotificationMode());
    info.put("Util.DeviceCategory", util.getDeviceCategory());
    info.put("Util.InstallerPackageName", util.getInstallerPackageName());
    info.put("Util.IsMagazines", util.isMagazines());
    return info;
  }

  /**
   * Adds three keys under one prefix, e.g. name "Memory.Dalvik" yields
   * Memory.Dalvik.ProportionalSetSize, Memory.Dalvik.PrivateDirty and Memory.Dalvik.SharedDirty.
   */
  private static void addMemoryInfo(Map<String, Object> info, String name, int proportionalSetSize,
      int privateDirty, int sharedDirty) {
    info.put(name + ".ProportionalSetSize", proportionalSetSize);
    info.put(name + ".PrivateDirty", privateDirty);
    info.put(name + ".SharedDirty", sharedDirty);
  }

  /**
   * A null dir adds nothing, a missing dir adds only name.Exists=false, and an existing dir adds
   * Exists=true plus TotalBytes and AvailBytes.
   */
  private static void addDir(Map<String, Object> info, String name, File dir) {
    if (dir != null) {
      String existsName = name + ".Exists";
      if (!dir.exists()) {
        info.put(existsName, false);
      } else {
        info.put(existsName, true);
        StatFs statFs = new StatFs(dir.getAbsolutePath());
        // Casting to long before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
        // blocks is 4,096,000,000, above the int maximum of 2,147,483,647.
        long totalBytes = (long) statFs.getBlockSize() * statFs.getBlockCount();
        long availBytes = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        info.put(name + ".TotalBytes", totalBytes);
        info.put(name + ".AvailBytes", availBytes);
      }
    }
  }
}
