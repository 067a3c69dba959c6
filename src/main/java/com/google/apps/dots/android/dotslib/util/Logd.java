/*
 * Wraps android.util.Log with one tag and one on/off flag per instance. get hands out a single
 * shared instance per class from a concurrent map, and enableAll and enable(Class) switch on
 * instances already in that map. Debug, verbose, info, memory and heap dump output happens only
 * when enabled; warnings, errors and ii always log. Each message goes through safeFormat, which
 * formats only when arguments are given.
 */
package com.google.apps.dots.android.dotslib.util;

import android.os.Debug;
import android.util.Log;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.logging.LogRecord;

public class Logd {
  /**
   * A concurrent map, since instances are created from static initializers across classes and
   * possibly threads.
   */
  private static final Map<Class<?>, Logd> all = Maps.newConcurrentMap();

  public static Logd get(Class<?> clazz) {
    Logd logd = all.get(clazz);
    if (logd == null) {
      logd = new Logd(clazz);
      all.put(clazz, logd);
    }
    return logd;
  }

  private final String tag;
  /**
   * Starts false, so instances log nothing below warning until enabled.
   */
  private boolean enabled;

  private Logd(Class<?> clazz) {
    // The tag is the class's simple name, for example "LiveContentUtil".
    this(clazz.getSimpleName());
  }

  /**
   * Instances made here are not put in the shared map, so enableAll and enable(Class) never reach
   * them.
   */
  public Logd(String tag) {
    this.tag = tag;
  }

  public Logd enable() {
    enabled = true;
    return this;
  }

  public Logd enable(boolean enable) {
    enabled = enable;
    return this;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getTag() {
    return tag;
  }

  /**
   * Affects only instances created so far; later get calls create disabled ones.
   */
  public static void enableAll() {
    for (Logd logd : all.values()) {
      logd.enable();
    }
  }

  public static void enable(Class<?> clazz) {
    Logd logd = all.get(clazz);
    if (logd != null) {
      logd.enable();
    }
  }

  public void memInfo() {
    if (enabled) {
      Debug.MemoryInfo mi = new Debug.MemoryInfo();
      Debug.getMemoryInfo(mi);
      // Each value is padded to at least five characters, so the columns line up across calls.
      d("dalvik[pss %5s, pr %5s, sh %5s] native[pss %5s, pr %5s, sh %5s] other[pss %5s, pr %5s, "
          + "sh %5s] total[pss %5s, pr %5s, sh %5s]", mi.dalvikPss, mi.dalvikPrivateDirty,
          mi.dalvikSharedDirty, mi.nativePss, mi.nativePrivateDirty, mi.nativeSharedDirty,
          mi.otherPss, mi.otherPrivateDirty, mi.otherSharedDirty, mi.getTotalPss(),
          mi.getTotalPrivateDirty(), mi.getTotalSharedDirty());
    }
  }

  public void d(String format, Object... args) {
    if (enabled) {
      Log.d(tag, safeFormat(format, args));
    }
  }

  public void d(LogRecord record) {
    if (enabled) {
      Log.d(tag, format(record));
    }
  }

  public void v(String format, Object... args) {
    if (enabled) {
      Log.v(tag, safeFormat(format, args));
    }
  }

  public void w(Throwable t, String format, Object... args) {
    // Attempt to log regardless of whether 'enabled' is true.
    Log.w(tag, safeFormat(format, args), t);
  }

  public void w(String format, Object... args) {
    // Attempt to log regardless of whether 'enabled' is true.
    Log.w(tag, safeFormat(format, args));
  }

  public void w(Throwable t) {
    // Attempt to log regardless of whether 'enabled' is true.
    Log.w(tag, t);
  }

  public void e(Throwable t, String format, Object... args) {
    // Attempt to log regardless of whether 'enabled' is true.
    Log.e(tag, safeFormat(format, args), t);
  }

  public void e(String format, Object... args) {
    // Attempt to log regardless of whether 'enabled' is true.
    Log.e(tag, safeFormat(format, args));
  }

  public void i(String format, Object... args) {
    if (enabled) {
      Log.i(tag, safeFormat(format, args));
    }
  }

  /**
   * Logs at info level regardless of the enabled flag.
   */
  public void ii(String format, Object... args) {
    Log.i(tag, safeFormat(format, args));
  }

  public void dumpHprofData(String filename) {
    if (enabled) {
      try {
        Debug.dumpHprofData(filename);
      } catch (IOException e) {
        // A failed dump is printed to standard error and not rethrown.
        e.printStackTrace();
      }
    }
  }

  public static String format(LogRecord record) {
    // A null record gives a null message.
    return record == null ? null : safeFormat(record.getMessage(), record.getParameters());
  }

  private static String safeFormat(String msg, Object ... args) {
    // With no arguments the message is returned as is, so a literal percent sign logs unchanged;
    // with arguments, a pattern that does not match them makes String.format throw.
    return (msg != null) && (args != null) && (args.length != 0) ? String.format(msg, args) : msg;
  }

  public static String getCurrentLine() {
    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    // The loop stops one short of the end so that elements[i + 1] is always in range. That next
    // frame is the caller of getCurrentLine; null is returned if no frame matches.
    for (int i = 0; i < elements.length - 1; i++) {
      if (elements[i].getMethodName().contains("getCurrentLine")) {
        return elements[i + 1].toString();
      }
    }
    return null;
  }
}
