package com.google.apps.dots.android.dotslib.util;

import android.graphics.Bitmap;
import android.os.StatFs;
import android.util.Log;

import com.google.apps.dots.android.dotslib.provider.NoSpaceLeftException;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for creating and accessing files.
 */
public class FileUtil {

  private static final Logd LOGD = Logd.get(FileUtil.class);

  private static final String TEMP_SUFFIX = ".tmp";

  /**
   * Gets the nearest existing ancestor of {@code file}.
   * @param file the file to get the nearest ancestor for
   * @return the closest existing file or null if none found
   */
  public static File getNearestExistingAncestor(File file) {
    // Null input is rejected here. A null result therefore means no ancestor exists, as with a
    // relative path whose parents are all missing.
    Preconditions.checkNotNull(file);
    while (file != null && !file.exists()) {
      file = file.getParentFile();
    }
    return file;
  }

  /**
   * Gets a {@link StatFs} instance for the file system containing the
   * provided file.
   * @param file the File to get the StatFs for
   * @return the StatFs for determining how much free/total space in the file system.
   */
  public static StatFs getStatFs(File file) {
    // StatFs needs a path that exists, so a file not yet created is measured through its closest
    // existing parent directory.
    file = getNearestExistingAncestor(file);
    return file != null ? new StatFs(file.getAbsolutePath()) : null;
  }

  /**
   * Gets the number of free bytes available on the file system containing the
   * provided file.
   * @param file the File to get free space for
   * @return the number of free bytes or 0 if there was an error getting the free bytes
   */
  public static long getFreeBytes(File file) {
    StatFs stat = getStatFs(file);
    // Both factors are cast to long before multiplying, because int times int overflows on large
    // volumes. For example, 1,000,000 blocks × 4096 bytes = 4,096,000,000, which is above
    // Integer.MAX_VALUE.
    return stat != null ? (long) stat.getAvailableBlocks() * (long) stat.getBlockSize() : 0L;
  }

  /**
   * Gets the total number of bytes in a file system containing the provided file.
   * @param file the File to get the total space for
   * @return the total number of bytes in the containing file system or 0 if there was an error
   */
  public static long getTotalBytes(File file) {
    StatFs stat = getStatFs(file);
    return stat != null ? (long) stat.getBlockCount() * (long) stat.getBlockSize() : 0L;
  }

  /**
   * Writes the provided byte buffer to a file.
   * @param tag The Android log tag to log error messages
   * @param description The message to log with internal errors
   * @param file The destination file to write
   * @param data The bytes to write to the file
   * @throws IOException If the bytes could not be written
   * @throws NoSpaceLeftException If there wasn't enough space for the file
   * @see #writeBytes(String, String, File, byte[], int, int)
   */
  public static void writeBytes(String tag, String description, File file, byte[] data)
      throws IOException {
    writeBytes(tag, description, file, data, 0, data.length);
  }

  /**
   * Creates the temp file in the destination's own directory, so the later rename stays on one
   * file system. File.createTempFile throws IllegalArgumentException when the destination name is
   * shorter than three characters.
   */
  private static File createTempFileFor(File file) throws IOException {
    return File.createTempFile(file.getName(), TEMP_SUFFIX, file.getParentFile());
  }

  /**
   * Matches the suffix createTempFileFor uses, so temp files left behind by an interrupted write
   * can be recognised.
   */
  public static boolean isTempFile(String filename) {
    return filename != null && filename.endsWith(TEMP_SUFFIX);
  }

  /**
   * Writes a byte buffer to a file.
   * The first 2 parameters are used only to enhance the error messages in the log.
   * @param tag the Android log tag to log error messages
   * @param description the error message to log on an internal error
   * @param file the destination file to write
   * @param data the bytes to write to the file
   * @param offset the starting of position in the provided bytes
   * @param length the number of bytes in the provided data to write to the file
   * @throws NoSpaceLeftException if there was not space left on the device to write the bytes
   * @throws IOException if the bytes could not be written
   */
  public static void writeBytes(
      String tag, String description, final File file, byte[] data, int offset, int length)
      throws IOException {
    // The content goes to a temp file that is then renamed over the destination, so the
    // destination never shows bytes from an unfinished write.
    final File tempFile = createTempFileFor(file);
    boolean success = false;
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(tempFile);
      outputStream.write(data, offset, length);
      // Success means only that the rename returned true. A false rename throws nothing: the temp
      // file is deleted and the destination is left as it was.
      success = tempFile.renameTo(file);
    } catch (IOException e) {
      // handle always throws, so the catch never falls through. The finally block still runs
      // first.
      handle(tag, description, tempFile, e);
    } finally {
      // Closes the stream on every path. The temp file is deleted unless the rename succeeded, and
      // after a successful rename nothing remains under the temp name.
      cleanup(outputStream, !success, tempFile);
    }
  }

  /**
   * Writes a bitmap to a file
   * @param tag the Android log tag to log error messages
   * @param description the error message to log on an internal error
   * @param file the destination file to write
   * @param bitmap the bitmap to write to the file
   * @param format the compression format to use for encoding
   * @param quality The quality of the output
   * @throws NoSpaceLeftException if there was not space left on the device to write the bytes
   * @throws IOException if the bytes could not be written
   */
  public static void writeBitmap(String tag, String description, final File file, Bitmap bitmap,
      Bitmap.CompressFormat format, int quality)
      throws IOException {
    final File tempFile = createTempFileFor(file);
    boolean success = false;
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(tempFile);
      bitmap.compress(format, quality, outputStream);
      success = tempFile.renameTo(file);
    } catch (IOException e) {
      handle(tag, description, tempFile, e);
    } finally {
      cleanup(outputStream, !success, tempFile);
    }
  }

  /**
   * Writes bytes from a stream to a file.
   * @param tag the Android log tag to log error messages
   * @param description the error message to log on an internal error
   * @param dstFile the destination file to write
   * @param inputStream the source bytes to write to the file
   * @throws NoSpaceLeftException if there was not space left on the device to write the bytes
   * @throws IOException if the bytes could not be written
   */
  public static void writeStream(
      String tag, String description, final File dstFile, InputStream inputStream)
      throws IOException {
    final File tempFile = createTempFileFor(dstFile);
    boolean success = false;
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(tempFile);
      // Copies to the end of the input. The input stream is not closed here and stays the caller's
      // to close.
      ByteStreams.copy(inputStream, outputStream);
      success = tempFile.renameTo(dstFile);
    } catch (IOException e) {
      handle(tag, description, tempFile, e);
    } finally {
      cleanup(outputStream, !success, tempFile);
    }
  }

  /**
   * Logs, then always throws: NoSpaceLeftException when detect recognises the error, otherwise the
   * original exception. It never returns normally.
   */
  private static void handle(String tag, String description, File file, IOException e)
      throws IOException {
    String message = String.format("Error %s writing %s to file %s", e, description, file);
    Log.w(tag, message);
    if (NoSpaceLeftException.detect(e)) {
      throw NoSpaceLeftException.create(e);
    }
    throw e;
  }

  /**
   * Closeables.close(os, true) swallows any exception from close, so cleanup itself never throws.
   */
  private static void cleanup(OutputStream os, boolean error, File file) {
    try {
      Closeables.close(os, true);
    } catch (IOException e) {
      // Not thrown: close(os, true) logs and swallows it.
    }
    if (error) {
      removeFile(file);
    }
  }

  /**
   * Tests whether the file exists and if it is an empty file, deletes it.
   * @param file the file to check
   * @return true if the file existed and was empty and successfully deleted, false otherwise
   */
  public static boolean removeEmptyFile(File file) {
    // Returns false for a null, missing or non-empty file, and when a RuntimeException is caught
    // and logged.
    boolean result = false;
    if (file != null) {
      try {
        if (file.exists()) {
          if (file.length() == 0) {
            result = file.delete();
          }
        }
      } catch (RuntimeException e) {
        LOGD.w(e, "Unable to remove empty file: %s", file);
      }
    }
    return result;
  }

  /**
   * Removes a file if it exists.
   * @param file the file to delete
   * @return true if the file was successfully deleted, false otherwise including if the file did
   *     not exist
   */
  public static boolean removeFile(File file) {
    boolean result = false;
    if (file != null) {
      try {
        if (file.exists()) {
          result = file.delete();
        }
      } catch (RuntimeException e) {
        LOGD.w(e, "Unable to remove file: %s", file);
      }
    }
    return result;
  }

  /**
   * Works depth first: the contents go before their directory, since File.delete fails on a
   * non-empty directory. A failed delete is ignored and the walk goes on.
   */
  private static void deleteDirInternal(File file) {
    File[] subFiles = file.listFiles();
    if (subFiles != null) {
      for (File subFile : subFiles) {
        if (subFile.isDirectory()) {
          deleteDirInternal(subFile);
        } else {
          subFile.delete();
        }
      }
    }
    file.delete();
  }

  /**
   * Deletes the file if it exists, deleting any sub-files if the file is a
   * directory.
   * @param dir the directory to delete
   * @return true if the directory existed and deletion was attempted, false otherwise
   */
  public static boolean deleteDir(File dir) {
    // True means deletion was attempted, not that every file was removed.
    boolean result = false;
    if (dir != null && dir.exists()) {
      deleteDirInternal(dir);
      result = true;
    }
    return result;
  }

  /**
   * Reads the entire contents of a file as a byte array.
   * @param file The file to read from
   * @return the contents of the file as a byte array or null if the file does not exist or is empty
   * @throws IOException if there was a problem reading the file
   */
  public static byte[] readBytes(File file) throws IOException {
    byte[] result = null;
    // Returns null rather than an empty array for a missing or zero-length file, so callers must
    // check for null.
    if (file != null && file.exists() && file.length() != 0) {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        result = ByteStreams.toByteArray(in);
      } finally {
        Closeables.closeQuietly(in);
      }
    }
    return result;
  }
}
