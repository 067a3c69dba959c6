/*
 * Wraps another providelet and logs each content operation at debug level with its thread, method
 * name, selected arguments and elapsed time. Each method builds a LogLine, marks the start just
 * before delegating and the finish just after, then logs and returns the delegate's result
 * unchanged.
 */
package com.google.apps.dots.android.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.apps.dots.android.dotslib.provider.Providelet;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Set;

/**
 * Simple logging and timing wrapper around data providelet.
 */
public class LoggingProvidelet implements Providelet {

  private static final String TAG = "LoggingProvidelet";
  private final Providelet delegate;

  public LoggingProvidelet(Providelet delegate) {
    this.delegate = delegate;
  }

  @Override
  public int bulkInsert(int match, Uri uri, ContentValues[] valuesArray, Set<Uri> notifyUris,
      boolean startTransaction) {
    // The start mark is set after the arguments are appended, so string building is not counted in
    // the duration. If the delegate throws, the exception propagates and nothing is logged.
    LogLine line = new LogLine("bulkInsert").append(uri).start();
    int result = delegate.bulkInsert(match, uri, valuesArray, notifyUris, startTransaction);
    line.finish();
    line.log();
    return result;
  }

  @Override
  public int delete(
      int match, Uri uri, String selection, String[] selectionArgs, Set<Uri> notifyUris) {
    LogLine line = new LogLine("delete").append(uri).append(selection).append(selectionArgs).start();
    int result = delegate.delete(match, uri, selection, selectionArgs, notifyUris);
    line.finish();
    line.log();
    return result;
  }

  @Override
  public Uri insert(int match, Uri uri, ContentValues values, Set<Uri> notifyUris) {
    LogLine line = new LogLine("insert").append(uri).start();
    Uri result = delegate.insert(match, uri, values, notifyUris);
    line.finish();
    line.log();
    return result;
  }

  @Override
  public AssetFileDescriptor openAssetFile(int match, Uri uri, String mode,
      ContentProvider contentProvider) throws FileNotFoundException {
    LogLine line = new LogLine("openAssetFile").append(uri).start();
    AssetFileDescriptor result = delegate.openAssetFile(match, uri, mode, contentProvider);
    line.finish();
    line.log();
    return result;
  }

  @Override
  public Cursor query(int match, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    LogLine line = new LogLine("query").append(uri).append(projection).append(selectionArgs).start();
    Cursor result = delegate.query(match, uri, projection, selection, selectionArgs, sortOrder);
    line.finish();
    line.log();
    return result;
  }

  @Override
  public int update(int match, Uri uri, ContentValues values, String selection,
      String[] selectionArgs, Set<Uri> notifyUris) {
    LogLine line = new LogLine("update").append(uri).append(selection).append(selectionArgs).start();
    int result = delegate.update(match, uri, values, selection, selectionArgs, notifyUris);
    line.finish();
    line.log();
    return result;
  }

  private static class LogLine {
    private static final String DELIMITER = ",";
    private final StringBuilder builder = new StringBuilder();
    private long startTime;
    private long finishTime;
    public LogLine(String methodName) {
      // The thread name goes first so interleaved calls from different threads can be told apart
      // in the log.
      append(Thread.currentThread().getName());
      append(methodName + "()");
    }

    public LogLine start() {
      startTime = System.currentTimeMillis();
      return this;
    }

    public LogLine finish() {
      finishTime = System.currentTimeMillis();
      return this;
    }

    /**
     * Null values are skipped entirely, so an absent selection leaves no empty field behind.
     */
    public LogLine append(String s) {
      if (s != null) {
        builder.append(s).append(DELIMITER);
      }
      return this;
    }

    /**
     * Uri arguments land here by overload resolution and are logged through their toString().
     */
    public LogLine append(Object obj) {
      if (obj != null) {
        append(obj.toString());
      }
      return this;
    }

    /**
     * Arrays.toString gives readable contents such as [a, b] instead of the array's identity hash.
     */
    public LogLine append(String[] s) {
      if (s != null) {
        builder.append(Arrays.toString(s)).append(DELIMITER);
      }
      return this;
    }

    public void log() {
      Log.d(TAG, toString());
    }


    @Override
    public String toString() {
      // Both marks are System.currentTimeMillis values, so the duration is wall-clock time in
      // milliseconds.
      long duration = finishTime - startTime;
      return "[" + duration + "ms, " + builder.toString() + "]";
    }
  }
}
