/*
 * Represents one file, named by a filesystem root path plus a path inside it, and sends each
 * operation to one of two backends chosen by the isolated flag. Isolated files go through static
 * IFileSystem helpers that take both paths. Other files go through an IFileSystem instance from
 * getInstance, which every method hands back with freeInstance in a finally block. Reads, deletes,
 * existence and length checks ask getInstance with false, while writes pass true and treat a null
 * result as failure to create the filesystem. Descriptor and stream access are layered on
 * makeFileRegion.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.res.AssetFileDescriptor;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper class for a filesystem file
 */
public class IFile {

  public final String fileSystemPath;
  public final String filePath;
  /**
   * Fixed at construction and checked by every operation to pick the isolated helpers or an
   * IFileSystem instance.
   */
  public final boolean isolated;

  public IFile(String fileSystemPath, String filePath, boolean isolated) {
    // Null paths fail here with NullPointerException, so every method can use both paths without
    // null checks.
    Preconditions.checkNotNull(fileSystemPath);
    Preconditions.checkNotNull(filePath);
    this.fileSystemPath = fileSystemPath;
    this.isolated = isolated;
    this.filePath = filePath;
  }

  @Override
  public String toString() {
    return String.format("IFile[fs: %s, path:%s]", fileSystemPath, filePath);
  }

  /** Returns whether or not a given file exists */
  public boolean exists() {
    // Stays false when getInstance returns null, so a missing filesystem reads the same as a
    // missing file.
    boolean exists = false;
    if (isolated) {
      exists = IFileSystem.isolatedFileExists(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, false);
      if (fs != null) {
        try {
          exists = fs.fileExists(filePath, false);
        } finally {
          // Releasing in finally returns the instance even when fileExists throws.
          IFileSystem.freeInstance(fs);
        }
      }
    }
    return exists;
  }

  /**
   * Return the absolute filepath to the isolated version of this IFile.
   */
  public String getIsolatedFilepath() {
    return IFileSystem.getIsolatedFile(fileSystemPath, filePath).getAbsolutePath();
  }

  /**
   * Read the entire contents of the file in a byte arrays
   */
  public byte[] read() throws FileNotFoundException, IOException {
    byte[] bytes;
    if (isolated) {
      bytes = IFileSystem.readIsolatedFile(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, false);
      // A missing filesystem is reported as FileNotFoundException, indistinguishable from a
      // missing file.
      if (fs == null) {
        throw new FileNotFoundException();
      }
      try {
        bytes = fs.readFile(filePath, false);
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
    return bytes;
  }

  /**
   * Write a given file to disk.
   */
  public void write(byte[] bytes) throws IOException {
    // Wrapping the array lets both backends share writeStream; a null array throws
    // NullPointerException from the ByteArrayInputStream constructor.
    writeStream(new ByteArrayInputStream(bytes));
  }

  /**
   * Write a given file to disk from the given input stream
   */
  public void writeStream(InputStream in) throws IOException {
    if (isolated) {
      IFileSystem.writeIsolatedStream(fileSystemPath, filePath, in);
    } else {
      // Only writes pass true here.
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, true);
      if (fs == null) {
        throw new IOException("Unable to create filesystem at path: " + fileSystemPath);
      }
      try {
        fs.writeStream(filePath, in, false);
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }

  /**
   * Delete this IFile, returns true if deleted
   */
  public boolean delete() {
    // Stays false when no filesystem instance is available.
    boolean deleted = false;
    if (isolated) {
      deleted = IFileSystem.deleteIsolatedFile(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, false);
      if (fs != null) {
        try {
          deleted = fs.deleteFile(filePath, false);
        } finally {
          IFileSystem.freeInstance(fs);
        }
      }
    }
    return deleted;
  }

  /**
   * Return the length of this IFile, or -1 if it doesn't exist
   */
  public int length() {
    // -1 covers both a missing filesystem and a FileNotFoundException from getLength.
    int len = -1;
    if (isolated) {
      len = IFileSystem.getIsolatedFileLength(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, false);
      if (fs != null) {
        try {
          // Only FileNotFoundException is swallowed; other unchecked failures still propagate
          // after the finally release.
          len = fs.getLength(filePath, false);
        } catch (FileNotFoundException ignored) {
          // Ignored.
        } finally {
          IFileSystem.freeInstance(fs);
        }
      }
    }
    return len;
  }

  /**
   * Create a new file region
   */
  public FileRegion makeFileRegion() throws FileNotFoundException {
    FileRegion fileRegion;
    if (isolated) {
      fileRegion = IFileSystem.makeIsolatedFileRegion(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, false);
      if (fs == null) {
        throw new FileNotFoundException();
      }
      try {
        fileRegion = fs.makeFileRegion(filePath, false);
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
    return fileRegion;
  }

  /**
   * Create a new AssetFileDescriptor
   */
  public AssetFileDescriptor makeAssetFileDescriptor() throws FileNotFoundException {
    // FileNotFoundException from either backend propagates unchanged.
    FileRegion fileRegion = makeFileRegion();
    return fileRegion.makeAssetFileDescriptor();
  }

  /**
   * Create a new InputStream
   */
  public InputStream makeInputStream() throws FileNotFoundException, IOException {
    // createInputStream can throw IOException, which is why this method declares more than
    // makeAssetFileDescriptor.
    return makeAssetFileDescriptor().createInputStream();
  }
}
