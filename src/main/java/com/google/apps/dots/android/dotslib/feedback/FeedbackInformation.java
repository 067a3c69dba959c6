/*
 * Saves diagnostic artifacts (heap dump, thread stacks, crash info, screenshot) to files in a
 * cache directory, then reads them back later in a feedback activity. The static capture methods
 * write the files and return a map from extra names to absolute paths. The constructor reads those
 * same extra names from the activity's intent, so the keys on both sides must match. The dump and
 * read helpers catch Throwable and log a warning, so a failed artifact ends up as a missing map
 * entry or a null result rather than an exception.
 */
package com.google.apps.dots.android.dotslib.feedback;

import android.app.Activity;
import android.app.ApplicationErrorReport.CrashInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

public class FeedbackInformation {
  private static final String TAG = FeedbackInformation.class.getSimpleName();
  private static final String SCREENSHOT_FILENAME = "currents.screenshot";
  private static final String CRASH_INFO_FILENAME = "currents.crashinfo";
  private static final String ALL_STACKS_FILENAME = "currents.allstacks";
  private static final String HPROF_FILENAME = "currents.hprof";

  private static final String SCREENSHOT_EXTRA = "screenshot";
  private static final String CRASH_INFO_EXTRA = "crashinfo";
  private static final String ALL_STACKS_EXTRA = "allstacks";
  private static final String HPROF_EXTRA = "hprof";

  private final Activity activity;
  private File hprofFile;
  private File allStacksFile;
  private File crashInfoFile;
  private File screenshotFile;

  /**
   * Each file field stays null unless the launching intent carries the matching extra written by
   * capture.
   */
  public FeedbackInformation(Activity activity) {
    this.activity = activity;
    Intent intent = activity.getIntent();
    if (intent.hasExtra(HPROF_EXTRA)) {
      this.hprofFile = new File(intent.getStringExtra(HPROF_EXTRA));
    }
    if (intent.hasExtra(ALL_STACKS_EXTRA)) {
      this.allStacksFile = new File(intent.getStringExtra(ALL_STACKS_EXTRA));
    }
    if (intent.hasExtra(CRASH_INFO_EXTRA)) {
      this.crashInfoFile = new File(intent.getStringExtra(CRASH_INFO_EXTRA));
    }
    if (intent.hasExtra(SCREENSHOT_EXTRA)) {
      this.screenshotFile = new File(intent.getStringExtra(SCREENSHOT_EXTRA));
    }
  }

  /**
   * Captures current information to be passed to a feedback Activity.
   */
  public static Map<String, String> capture(Context context) {
    // With no throwable and no heap dump, only the screenshot is written, and any crash info,
    // stacks or heap files left from an earlier capture are deleted.
    return capture(context, null, false);
  }

  public static Map<String, String> capture(Context context, Throwable t, boolean dumpHprof) {
    String hprof = dumpHprof(context, dumpHprof);
    String allStacks = dumpAllStacks(context, t);
    String crashInfo = dumpCrashInfo(context, t);
    // The screenshot comes from DotsActivity.currentActivity, not from the passed context; when
    // that is null, no screenshot entry is added.
    String screenshot = dumpScreenshot(DotsActivity.currentActivity);
    Map<String, String> extras = Maps.newHashMap();
    putIfNotNull(extras, HPROF_EXTRA, hprof);
    putIfNotNull(extras, ALL_STACKS_EXTRA, allStacks);
    putIfNotNull(extras, CRASH_INFO_EXTRA, crashInfo);
    putIfNotNull(extras, SCREENSHOT_EXTRA, screenshot);
    return extras;
  }

  private static void putIfNotNull(Map<String, String> map, String key, String value) {
    if (value != null) {
      map.put(key, value);
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public File getHprofFile() {
    return hprofFile;
  }

  public Bitmap readScreenshot() {
    FileInputStream stream = null;
    try {
      if (screenshotFile != null && screenshotFile.exists()) {
        stream = new FileInputStream(screenshotFile);
        return BitmapFactory.decodeStream(stream);
      }
    } catch (Throwable t) {
      logWarning("Error reading screenshot", t);
    } finally {
      Closeables.closeQuietly(stream);
    }
    return null;
  }

  public CrashInfo readCrashInfo() {
    DataInputStream stream = null;
    Parcel parcel = null;
    try {
      if (crashInfoFile != null && crashInfoFile.exists()) {
        stream = new DataInputStream(new FileInputStream(crashInfoFile));
        // The file holds a 4-byte big-endian length and then the marshalled Parcel bytes, matching
        // the layout dumpCrashInfo writes.
        int size = stream.readInt();
        byte[] buffer = new byte[size];
        stream.read(buffer);
        parcel = Parcel.obtain();
        parcel.unmarshall(buffer, 0, buffer.length);
        // The Parcel is rewound to the start so the CrashInfo constructor reads from the first
        // byte.
        parcel.setDataPosition(0);
        return new CrashInfo(parcel);
      }
    } catch (Throwable t) {
      logWarning("Error reading crash info", t);
    } finally {
      Closeables.closeQuietly(stream);
      // Recycling in finally returns the Parcel to its pool whether or not decoding succeeded.
      if (parcel != null) {
        parcel.recycle();
      }
    }
    return null;
  }

  public String readAllStacks() {
    return readText("all stacks", allStacksFile);
  }

  public String readDeviceInfo() {
    try {
      Map<String, Object> info = DeviceInfo.get(activity);
      // Each entry becomes one "key: value" line in the map's insertion order, e.g. "Version.Sdk:
      // 15".
      return Joiner.on("\n").join(Collections2.transform(info.entrySet(),
          new Function<Map.Entry<String, Object>, String>() {
            @Override
            public String apply(Map.Entry<String, Object> entry) {
              return entry.getKey() + ": " + entry.getValue();
            }
          }));
    } catch (Throwable t) {
      logWarning("Error reading device info", t);
      return null;
    }
  }

  private static String getAllStacks() {
    try {
      StringBuilder sb = new StringBuilder();
      Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
      for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
        Thread thread = entry.getKey();
        // Each thread gets a header "Thread <id> <name> <state>", followed by its frames indented
        // by two spaces.
        sb.append(String.format("Thread %s %s %s\n", thread.getId(), thread.getName(),
            thread.getState()));
        StackTraceElement[] elements = entry.getValue();
        for (StackTraceElement element : elements) {
          sb.append("  " + element.toString() + "\n");
        }
      }
      return sb.toString();
    } catch (Throwable t) {
      logWarning("Error reading all stacks", t);
      return null;
    }
  }

  private static String dumpHprof(Context context, boolean complete) {
    try {
      // initFile removes any earlier dump first, so with complete false an old heap file is
      // deleted and null is returned.
      File hprofFile = initFile(context, HPROF_FILENAME);
      if (complete) {
        Debug.dumpHprofData(hprofFile.getAbsolutePath());
        return hprofFile.getAbsolutePath();
      }
    } catch (Throwable t) {
      logWarning("Error dumping hprof", t);
    }
    return null;
  }

  private static String dumpCrashInfo(Context context, Throwable t) {
    Parcel parcel = null;
    try {
      File crashInfoFile = initFile(context, CRASH_INFO_FILENAME);
      // With t null, the old file has already been deleted and nothing is written, yet the path is
      // still returned; readCrashInfo then finds no file and returns null.
      if (t != null) {
        CrashInfo crashInfo = new CrashInfo(t);
        parcel = Parcel.obtain();
        crashInfo.writeToParcel(parcel, 0);
        byte[] buffer = parcel.marshall();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // DataOutputStream writes the length big-endian, so readInt in readCrashInfo recovers it
        // exactly.
        dataOutputStream.writeInt(buffer.length);
        dataOutputStream.write(buffer);
        dataOutputStream.flush();
        Files.write(byteArrayOutputStream.toByteArray(), crashInfoFile);
      }
      return crashInfoFile.getAbsolutePath();
    } catch (Throwable t2) {
      logWarning("Error dumping crash info", t2);
    } finally {
      if (parcel != null) {
        parcel.recycle();
      }
    }
    return null;
  }

  private static String dumpAllStacks(Context context, Throwable t) {
    try {
      File allStacksFile = initFile(context, ALL_STACKS_FILENAME);
      if (t != null) {
        // The thread dump is written only when a throwable was given; otherwise the returned path
        // names a deleted file.
        Files.write(getAllStacks(), allStacksFile, Charsets.UTF_8);
      }
      return allStacksFile.getAbsolutePath();
    } catch (Throwable t2) {
      logWarning("Error dumping all stacks", t2);
      return null;
    }
  }

  private static String dumpScreenshot(Activity activity) {
    if (activity != null) {
      try {
        File screenshotFile = initFile(activity, SCREENSHOT_FILENAME);
        View rootView = activity.getWindow().getDecorView();
        if (rootView != null) {
          rootView = rootView.getRootView();
          // Turning the drawing cache on lets getDrawingCache return a bitmap of the whole
          // window's view tree.
          rootView.setDrawingCacheEnabled(true);
          Bitmap screenshot = null;
          try {
            screenshot = rootView.getDrawingCache();
          } catch (Throwable t) {
            // Sometimes this throws an exception.
          }
          if (screenshot != null) {
            FileUtil.writeBitmap(TAG, "screenshot", screenshotFile, screenshot,
                Bitmap.CompressFormat.PNG, 90);
            return screenshotFile.getAbsolutePath();
          }
        }
      } catch (Throwable t) {
        logWarning("Error dumping screenshot", t);
      }
    }
    return null;
  }

  private static File initFile(Context context, String filename) {
    // Uses the external cache directory when there is one, and falls back to the internal cache
    // directory otherwise.
    File dir = MoreObjects.firstNonNull(context.getExternalCacheDir(), context.getCacheDir());
    if (dir == null) {
      return null;
    }
    File file = new File(dir, filename);
    // Deleting the stale file keeps an artifact from an earlier capture from being read as part of
    // the current one.
    if (file.exists()) {
      file.delete();
    }
    return file;
  }

  /**
   * Returns null when the file is null or missing or reading fails; the tag only labels the
   * warning message.
   */
  private String readText(String tag, File file) {
    try {
      if (file != null && file.exists()) {
        return Files.toString(file, Charsets.UTF_8);
      }
    } catch (Throwable t) {
      logWarning("Error reading " + tag, t);
    }
    return null;
  }

  private static void logWarning(String message, Throwable t) {
    Log.w(TAG, message, t);
  }
}
