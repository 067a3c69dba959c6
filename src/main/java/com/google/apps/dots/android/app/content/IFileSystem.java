/*
 * Packs many small files into numbered ".fs" store files inside one directory, each store
 * beginning with a fixed-size memory-mapped index, and also offers plain "isolated" files kept
 * beside them. Static getInstance and freeInstance keep one reference-counted instance per path,
 * and closing an unreferenced instance may delete the whole directory once nothing is left in it.
 * Opening reads every store index into fileMap (name to entry) and storeMap (index to open store).
 * Writes append bytes to the current store and rewrite its index, deletes drop entries and remove
 * stores left empty, and reads return descriptors over a byte range of a store. Index changes are
 * forced to disk only by commit.
 */
package com.google.apps.dots.android.app.content;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.store.TempBuffer;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.FileUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A small-file file system.
 *
 * Many small files are packed into shared "data store" backing files (.fs files), up to
 * MAX_FILES_PER_STORE files per store. Each store starts with a memory-mapped index header
 * listing the offset, length and name of every file it holds. Stores without entries are
 * deleted.
 *
 * Isolated files are kept as plain files in the file system directory, outside the stores.
 */
public class IFileSystem {

  private static final Logd LOGD = Logd.get(IFileSystem.class);

  /**
   * The mapped index occupies this many bytes at the start of every store file and data is
   * appended after it, so the first file written to a new store starts at offset 20000.
   */
  private static final int HEADER_SIZE = 20000; // Max size of .fs index.
  /**
   * Compared against fileCount, which counts writes into a store and is never decremented on
   * delete, so a store rolls over after 100 writes even if some were later deleted.
   */
  private static final int MAX_FILES_PER_STORE = 100;
  private static final String STORE_EXTENSION = ".fs";
  /**
   * Store files are recognised only by this suffix; readHeaders parses the part of the name before
   * ".fs" as the store index.
   */
  private static final FilenameFilter storesFileFilter = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String filename) {
      return filename.endsWith(STORE_EXTENSION);
    }
  };
  /**
   * Everything not ending in .fs, subdirectories included, counts as isolated; a name ending in
   * .fs can never be an isolated file.
   */
  private static final FilenameFilter isolatedFileFilter = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String filename) {
      return !filename.endsWith(STORE_EXTENSION);
    }
  };
  /**
   * Shared scratch buffers of 64 KB that writeStream uses to find out whether a non-array stream
   * is small enough to append directly.
   */
  private static final TempBuffer scratchBuffer =
      new TempBuffer(1024 * 64, 16, 10000);

  /**
   * Location of one stored file: its store index, its byte offset from the start of that store
   * file, and its length. The name is kept both as a String and as bytes so the index can be
   * rewritten without re-encoding; both conversions use the platform default charset.
   */
  private static class StoreFileEntry {
    public final int storeIndex;
    public final String filePath;
    public final byte[] encodedFilepath;
    public final int offset;
    public final int length;
    public StoreFileEntry(int storeIndex, String filePath, int offset, int length) {
      this.storeIndex = storeIndex;
      this.filePath = filePath;
      this.encodedFilepath = filePath.getBytes();
      this.offset = offset;
      this.length = length;
    }
    public StoreFileEntry(int storeIndex, byte[] encodedFilepath, int offset, int length) {
      this.storeIndex = storeIndex;
      this.filePath = new String(encodedFilepath);
      this.encodedFilepath = encodedFilepath;
      this.offset = offset;
      this.length = length;
    }
  }

  /**
   * Open handle on one store file: its RandomAccessFile, the mapped index region, the write count
   * and the live entries. uncommitted is set when the mapped index has changed since it was last
   * forced.
   */
  private static class StoreEntry {
    public RandomAccessFile raf;
    public MappedByteBuffer buf;
    public int fileCount;
    public Map<String, StoreFileEntry> entryMap;
    public boolean uncommitted;
    /**
     * A brand-new empty file is extended to HEADER_SIZE so the index region can be mapped and
     * later appends land after it; an existing file keeps its length.
     */
    void open(String path) throws IOException {
      raf = new RandomAccessFile(path, "rw");
      if (raf.length() == 0) {
        raf.setLength(HEADER_SIZE);
      }
      buf = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, HEADER_SIZE);
    }
    /**
     * buf is nulled after closing, so a later commit on this entry throws IllegalStateException.
     */
    void close(boolean commit) throws IOException {
      if (commit) {
        commit();
      }
      raf.close();
      buf = null;
      uncommitted = false;
    }
    void commit() throws IOException {
      if (buf == null) {
        throw new IllegalStateException("Trying to commit a closed StoreEntry");
      }
      if (uncommitted) {
        // Forcing the mapped buffer writes the index; forcing the channel with false flushes the
        // appended file data without file metadata.
        buf.force();
        raf.getChannel().force(false);
        uncommitted = false;
      }
    }
  }


  /*
   * Open filesystems.
   */
  private static final MapMaker concurrentMapMaker =
      new MapMaker().concurrencyLevel(DotsAsyncTask.writeThreadCount());
  /**
   * One cached instance per path. The map object is also the global lock guarding every refCount
   * change and every open or close done through these static methods.
   */
  private static final Map<String, IFileSystem> openedInstances = Maps.newHashMap();

  /**
   * Legacy lookup of isolated files is enabled according to AndroidUtil.isMagazines, obtained
   * through DotsDepend.
   */
  public static IFileSystem getInstance(String path, boolean createIfMissing) {
    boolean supportLegacyFiles = DotsDepend.getInstance(AndroidUtil.class).isMagazines();
    return getInstance(path, createIfMissing, supportLegacyFiles);
  }

  public static IFileSystem getInstance(String path, boolean createIfMissing,
      boolean supportLegacyFiles) {
    // Global lock to avoid concurrent construction attempts.
    synchronized (openedInstances) {
      // Get or create the instance.
      IFileSystem fs = openedInstances.get(path);
      // Only instances that opened successfully are cached, so a failed open returns null and the
      // next call tries again. Each non-null return adds one reference that the caller must
      // release with freeInstance.
      if (fs == null) {
        fs = new IFileSystem(path, supportLegacyFiles);
        try {
          boolean opened = fs.open(createIfMissing);
          if (opened) {
            openedInstances.put(path, fs);
            LOGD.i("Opened fs: %s", path);
          } else {
            if (createIfMissing) {
              // It's only a problem if we're creating.
              // Otherwise, it's expected that some files will be missing.
              LOGD.e("Failed to create fs: %s", path);
            }
            fs = null;
          }
        } catch (IOException ex) {
          LOGD.e("Failed to open fs: %s", path);
          fs = null;
        }
      }
      if (fs != null) {
        fs.refCount++;
      }
      // With more than 6 paths open, every instance whose refCount is 0 is closed; for example 7
      // open with 2 unreferenced leaves 5. The instance being returned already holds a reference,
      // so it survives.
      if (openedInstances.size() > FS_CLEANUP_THRESHOLD) {
        freeUnusedInstances();
      }
      return fs;
    }
  }

  /**
   * Only drops the count; the instance stays open and cached until freeUnusedInstances or delete
   * closes it. checkState throws when more releases happen than acquisitions.
   */
  public static void freeInstance(IFileSystem fs) {
    if (fs != null) {
      synchronized (openedInstances) {
        Preconditions.checkState(fs.refCount > 0);
        fs.refCount--;
      }
    }
  }

  public static void freeUnusedInstances() {
    int startCount;
    int endCount;
    synchronized (openedInstances) {
      startCount = openedInstances.size();
      // Unused instances are gathered into a separate list first, because closeInstance removes
      // them from openedInstances and the map cannot be modified while its values are iterated.
      List<IFileSystem> unusedInstances = Lists.newLinkedList();
      for (IFileSystem fs : openedInstances.values()) {
        if (fs.refCount == 0) {
          unusedInstances.add(fs);
        }
      }
      for (IFileSystem fs : unusedInstances) {
        try {
          closeInstance(fs);
        } catch (IOException ioe) {
          LOGD.w("Error closing filesystem %s", fs.path);
        }
      }
      endCount = openedInstances.size();
    }
    LOGD.i("Closed %d instances, %d remaining open", startCount - endCount, endCount);
  }

  private static final int FS_CLEANUP_THRESHOLD = 6;
  private static void closeInstance(IFileSystem fs) throws IOException {
    // Closing happens before removal, so if close throws, the instance is not removed from
    // openedInstances.
    fs.close();
    openedInstances.remove(fs.path);
    LOGD.i("Closed fs: %s", fs.path);
  }

  public static boolean delete(String path) throws IOException {
    boolean deleted = false;
    synchronized (openedInstances) {
      IFileSystem fs = openedInstances.get(path);
      if (fs != null) {
        // An instance still referenced is left untouched and false is returned. Otherwise it is
        // closed first, which may itself delete the directory if it held nothing, before the whole
        // directory tree is deleted.
        if (fs.refCount > 0) {
          LOGD.i("Failed to delete fs because in use: %s", path);
          return deleted;
        }
        closeInstance(fs);
      }
      deleted = FileUtil.deleteDir(new File(path));
      if (deleted) {
        LOGD.i("Deleted fs: %s", path);
      } else {
        LOGD.i("Failed to delete fs because in it doesn't exist: %s", path);
      }
      return deleted;
    }
  }



  /**
   * Isolated files are plain files in the file system directory, outside the store files.
   */
  public static byte[] readIsolatedFile(String path, String filename)
      throws FileNotFoundException, IOException {
    File file = getIsolatedFile(path, filename);
    byte[] result = FileUtil.readBytes(file);
    // A null from FileUtil.readBytes becomes FileNotFoundException only when the file is absent;
    // if it exists, null is returned to the caller.
    if (result == null && !file.exists()) {
      throw new FileNotFoundException();
    }
    return result;
  }

  public static int getIsolatedFileLength(String path, String filename) {
    File file = getIsolatedFile(path, filename);
    // File.length gives 0 for a missing file, so absence cannot be told apart from an empty file
    // here.
    return (int) file.length();
  }

  public static String[] listIsolatedFilenames(String path, String directory) {
    File dir = getIsolatedFile(path, directory);
    // Lists non-.fs names directly inside the subdirectory; File.list returns null when the
    // directory is missing or not a directory, and that becomes an empty array.
    String[] result = dir.list(isolatedFileFilter);
    if (result == null) {
      result = new String[0];
    }
    return result;
  }

  public static void writeIsolatedFile(String path, String filename, byte[] data)
      throws IOException {
    writeIsolatedStream(path, filename, new ByteArrayInputStream(data));
  }

  public static void writeIsolatedStream(String path, String filename, InputStream stream)
      throws IOException {
    File file = getIsolatedFile(path, filename);
    // Parent directories are created so names containing slashes land in subdirectories of the
    // filesystem directory.
    file.getParentFile().mkdirs();
    FileUtil.writeStream(LOGD.getTag(), "isolated file", file, stream);
  }

  public static boolean isolatedFileExists(String path, String filename) {
    return getIsolatedFile(path, filename).exists();
  }

  public static AssetFileDescriptor makeIsolatedAssetFileDescriptor(String path, String filename)
      throws FileNotFoundException {
    File isolated = getIsolatedFile(path, filename);
    String storePath = isolated.getAbsolutePath();
    long offset = 0;
    long length = isolated.length();
    // The descriptor covers the whole file from offset 0; ParcelFileDescriptor.open throws
    // FileNotFoundException when the file is absent.
    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(storePath),
        ParcelFileDescriptor.MODE_READ_ONLY);
    return new AssetFileDescriptor(pfd, offset, length);
  }

  public static boolean deleteIsolatedFile(String path, String filename) {
    // Names ending in .fs are refused, so a store file can never be removed through the
    // isolated-file calls.
    if (isolatedFileFilter.accept(null, filename)) {
      return getIsolatedFile(path, filename).delete();
    } else {
      // No potential isolated file.
      return false;
    }
  }

  protected static File getIsolatedFile(String path, String filename) {
    // The name is joined under the filesystem directory with "/"; .fs names yield null.
    if (isolatedFileFilter.accept(null, filename)) {
      return new File(path + "/" + filename);
    } else {
      // No potential isolated file;
      return null;
    }
  }


  /**
   * Static counter shared by all instances, used only to number the temp-file log message.
   */
  private static int tmpFileCounter = 0;


  // The filesystem path.
  private final String path;
  private final File rootDir;
  // Whether files outside the store files are also looked up.
  private final boolean supportLegacyFiles;
  // Whether the filesystem is open.
  private boolean opened;
  // Buffer to use when writing to .fs file streams.
  private final byte[] buffer = new byte[8192];
  // Used to ensure that only one thread is writing to .fs files at a time.
  private final Object writeLock = new Object();
  // Count of references to this instance.
  private int refCount = 0;

  // Metadata about what files live in which stores.
  private int currentStoreIndex = 0;
  /**
   * Every live stored file across all stores, keyed by full name. Being a concurrent map lets
   * readers look up entries without taking writeLock; it is set to null on close.
   */
  private Map<String, StoreFileEntry> fileMap = concurrentMapMaker.makeMap();

  // Accessor objects/caches for store files (.fs files).
  private Map<Integer, StoreEntry> storeMap = concurrentMapMaker.makeMap();

  protected IFileSystem(String path, boolean supportLegacyFiles) {
    this.path = path;
    this.rootDir = new File(path);
    this.supportLegacyFiles = supportLegacyFiles;
  }

  @Override
  public String toString() {
    return String.format("IFS[%s]", path);
  }

  public String path() {
    return path;
  }

  public boolean fileExists(String filename, boolean forceIsolated) {
    boolean exists = false;
    if (!forceIsolated) {
      // The store index is consulted only when not forced, and requires the filesystem to be open;
      // the isolated file is checked when forced or when legacy support is on and the stores lack
      // the name.
      Preconditions.checkState(opened);
      exists = fileMap.containsKey(filename);
    }
    if (forceIsolated || ((!exists && supportLegacyFiles))) {
      exists = isolatedFileExists(path, filename);
    }
    return exists;
  }

  public String[] listFilenames(String directory, boolean forceIsolated) {
    ArrayList<String> storeFilenames = null;
    if (!forceIsolated) {
      Preconditions.checkState(opened);
      // A null or empty directory matches every stored name; otherwise the prefix "dir/" is
      // stripped. For directory "a" and keys "a/x", "a/b/y", "c" this yields "x" and "b/y", so
      // deeper names are included.
      String s = (Strings.isNullOrEmpty(directory)) ? "" : directory + "/";
      int prefixLength = s.length();
      storeFilenames = Lists.newArrayListWithCapacity(fileMap.size());
      for (String path : fileMap.keySet()) {
        if (path.startsWith(s)) {
          storeFilenames.add(path.substring(prefixLength));
        }
      }
    }
    String[] isolatedFilenames = null;
    if (forceIsolated || supportLegacyFiles) {
      isolatedFilenames = listIsolatedFilenames(path, directory);
    }

    int storeCount = (storeFilenames == null) ? 0 : storeFilenames.size();
    int isolatedCount = (isolatedFilenames == null) ? 0 : isolatedFilenames.length;
    // Store names come first, then isolated names; a name present in both appears twice. toArray
    // fills from index 0 and nulls the slot after the last store name, which the isolated copy
    // then overwrites.
    String[] result = new String[storeCount + isolatedCount];
    if (storeCount > 0) {
      storeFilenames.toArray(result);
    }
    if (isolatedCount > 0) {
      System.arraycopy(isolatedFilenames, 0, result, storeCount, isolatedCount);
    }
    return result;
  }

  public byte[] readFile(String filename, boolean forceIsolated)
      throws FileNotFoundException, IOException {
    byte[] data = null;
    // The descriptor limits reading to the entry's byte range, so only that file's bytes are
    // copied out of the shared store file; data stays null only if no descriptor was produced.
    AssetFileDescriptor assetFileDescriptor = makeAssetFileDescriptor(filename, forceIsolated);
    if (assetFileDescriptor != null) {
      InputStream is = assetFileDescriptor.createInputStream();
      try {
        data = ByteStreams.toByteArray(is);
      } finally {
        is.close();
      }
    }
    return data;
  }

  public int getLength(String filename, boolean forceIsolated)
      throws FileNotFoundException {
    // -1 marks "not found in the stores" so the isolated fallback can run; with legacy support
    // off, a name absent from the stores throws instead.
    int length = -1;
    if (!forceIsolated) {
      Preconditions.checkState(opened);
      StoreFileEntry fileEntry = fileMap.get(filename);
      if (fileEntry == null) {
        if (!supportLegacyFiles) {
          throw new FileNotFoundException(filename);
        }
      } else {
        length = fileEntry.length;
      }
    }
    if (forceIsolated || (length == -1 && supportLegacyFiles)) {
      length = getIsolatedFileLength(path, filename);
    }
    return length;
  }

  public AssetFileDescriptor makeAssetFileDescriptor(String filename, boolean forceIsolated)
      throws FileNotFoundException {
    AssetFileDescriptor assetFileDescriptor = null;
    if (!forceIsolated) {
      String storePath = null;
      int offset = -1;
      int length = -1;
      Preconditions.checkState(opened);
      StoreFileEntry fileEntry = fileMap.get(filename);
      if (fileEntry == null) {
        if (!supportLegacyFiles) {
          throw new FileNotFoundException(filename);
        }
      } else {
        storePath = getStorePath(fileEntry.storeIndex);
        offset = fileEntry.offset;
        length = fileEntry.length;
      }
      // The whole store file is opened read-only and restricted to the entry's range; for example
      // a 500-byte first file in store 3 gives "path/3.fs", offset 20000, length 500. Bytes
      // appended but not yet committed are still visible, since they were written straight to the
      // file.
      if (storePath != null) {
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(storePath),
            ParcelFileDescriptor.MODE_READ_ONLY);
        assetFileDescriptor = new AssetFileDescriptor(pfd, offset, length);
      }
    }
    if (forceIsolated || (assetFileDescriptor == null && supportLegacyFiles)) {
      assetFileDescriptor = makeIsolatedAssetFileDescriptor(path, filename);
    }
    return assetFileDescriptor;
  }

  public void writeFile(String filename, byte[] data, boolean forceIsolated) throws IOException {
    writeStream(filename, new ByteArrayInputStream(data), forceIsolated);
  }

  public void writeStream(String filename, InputStream stream, boolean forceIsolated)
      throws IOException {
    // Forced writes go to an isolated file; array-backed streams go straight into the store under
    // the lock; any other stream is first read into a scratch buffer of up to 64 KB.
    if (forceIsolated) {
      writeIsolatedStream(path, filename, stream);
    } else if (stream instanceof ByteArrayInputStream) {
      // Can write large ByteArrayInputStreams to the store directly.
      writeStreamSynchronized(filename, stream);
    } else {
      // Other stream types must be copied to temp files if they are too large.
      byte[] scratch = scratchBuffer.get();
      // ByteStreams.read stops at a full buffer or end of stream, so a count below capacity proves
      // the whole stream fit. A stream of exactly 65536 bytes still takes the temp-file path,
      // since reaching the end would need another read.
      int readCount = ByteStreams.read(stream, scratch, 0, scratch.length);
      ByteArrayInputStream bufferStream = new ByteArrayInputStream(scratch, 0, readCount);
      if (readCount < scratch.length) {
        // Hurray, the whole data file is small enough to write directly.
        writeStreamSynchronized(filename, bufferStream);
      } else {
        // Boo, this file is big.
        LOGD.i("Creating tmp file: %d", tmpFileCounter++);
        File base = new File(path);
        base.mkdirs();
        File tempFile = null;
        FileOutputStream fileOutput = null;
        FileInputStream fileInput = null;
        try {
          // The temp file lives in the filesystem directory, named from the last path component;
          // File.createTempFile throws IllegalArgumentException if that prefix is shorter than
          // three characters.
          tempFile = File.createTempFile(new File(filename).getName(), ".tmp", base);
          fileOutput = new FileOutputStream(tempFile);
          fileInput = new FileInputStream(tempFile);
          // The bytes already consumed into scratch are placed back in front of the rest of the
          // stream, so the temp file holds the complete content; copying the caller's stream
          // therefore happens outside writeLock, and only the append into the store is locked.
          SequenceInputStream sis = new SequenceInputStream(bufferStream, stream);
          ByteStreams.copy(sis, fileOutput);
          sis.close();
          fileOutput.flush();
          writeStreamSynchronized(filename, fileInput);
        } finally {
          // The temp file is removed whether or not the write succeeded.
          if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
          }
          Closeables.closeQuietly(fileOutput);
          Closeables.closeQuietly(fileInput);
        }
      }
    }
  }

  private void writeStreamSynchronized(String filename, InputStream stream) throws IOException {
    // All store appends and index rewrites happen under writeLock. Deleting any earlier entry of
    // the same name removes only its index entry; its old bytes stay in their store file until
    // that store has no entries left and is deleted.
    synchronized (writeLock) {
      Preconditions.checkState(opened);
      // We're about to add a file to storeMap, so get rid of any existing entry.
      deleteFile(filename, false);
      // Write to disk.
      int storeIndex = currentStoreIndex;
      // Deleting the previous entry may have reclaimed the current store if it was its last entry,
      // so this call can reopen the same index as a fresh store with fileCount 0.
      StoreEntry storeEntry = getOrMakeStoreEntry(storeIndex);
      RandomAccessFile raf = storeEntry.raf;
      // New data starts at the current end of the file, after the index and all earlier data; for
      // example a store 20500 bytes long gets the next file at offset 20500.
      int offset = (int) raf.length();
      raf.seek(offset);
      int bufferByteCount;
      int length = 0;
      // Copies in chunks through the instance's 8 KB buffer until read reports no more bytes,
      // summing the length as it goes.
      while ((bufferByteCount = stream.read(buffer)) > 0) {
        raf.write(buffer, 0, bufferByteCount);
        length += bufferByteCount;
      }
      // Update the metadata.
      StoreFileEntry fileEntry = new StoreFileEntry(storeIndex, filename, offset, length);
      fileMap.put(filename, fileEntry);
      StoreEntry header = storeMap.get(fileEntry.storeIndex);
      header.fileCount++;
      header.entryMap.put(filename, fileEntry);
      writeHeader(header);
      // Reaching the limit moves later writes to the next index, whose store file is created on
      // first use.
      if (header.fileCount == MAX_FILES_PER_STORE) {
        currentStoreIndex++;
      }
    }
  }

  public boolean deleteFile(String filename, boolean forceIsolated) {
    boolean deleted = false;
    if (!forceIsolated) {
      Preconditions.checkState(opened);
      // Without forcing, a name absent from the stores yields false, falling back to the isolated
      // file only when legacy support is on.
      StoreFileEntry fileEntry = fileMap.get(filename);
      if (fileEntry == null) {
        deleted = false;
      } else {
        synchronized (writeLock) {
          // Removed from the map under the lock that writes hold, and only if no other delete or
          // write has replaced the entry since it was looked up.
          if (fileMap.get(filename) == fileEntry) {
            fileMap.remove(filename);
            StoreEntry storeEntry = storeMap.get(fileEntry.storeIndex);
            storeEntry.entryMap.remove(filename);
            // The index is rewritten with one entry fewer; stale bytes left beyond the shorter
            // index are never read, because the entry count written first bounds the read.
            writeHeader(storeEntry);
            // A store left with no entries is closed and its file deleted at once.
            reclaimCheck(fileEntry.storeIndex);
            deleted = true;
          }
        }
      }
    }
    if (forceIsolated || (!deleted && supportLegacyFiles)) {
      deleted = deleteIsolatedFile(path, filename);
    }
    return deleted;
  }

  /**
   * Flushes all index updates and store changes to disk.
   */
  public void commit() throws IOException {
    // Forces every store whose index changed since the last commit; untouched stores are skipped
    // by their uncommitted flag.
    Preconditions.checkState(opened);
    for (StoreEntry entry : storeMap.values()) {
      entry.commit();
    }
  }

  // ============================================================================================
  // Private Methods
  // ============================================================================================

  /* opening and closing */

  /**
   * Opens the filesystem. Callers must have exclusive access to this IFileSystem when
   * calling this method.
   */
  protected boolean open(boolean createIfMissing) throws IOException {
    // Returns false only when the directory is missing and creation was not requested; a
    // non-directory at the path throws.
    if (opened) {
      return true;
    }
    File dir = new File(path);
    if (dir.exists()) {
      if (!dir.isDirectory()) {
        throw new IOException("Expected a directory at path: " + path);
      }
    } else {
      if (!createIfMissing) {
        return false;
      }
      create();
    }
    // opened is set only after every store index was read, so a failure leaves the instance closed
    // and getInstance discards it.
    readHeaders();
    opened = true;
    return true;
  }

  protected void close() throws IOException {
    if (!opened) {
      return;
    }
    for (StoreEntry storeEntry : storeMap.values()) {
      // Store files are closed without forcing, so index changes never committed are not
      // explicitly flushed here.
      storeEntry.close(false);
    }
    boolean noIsolatedFiles = true;
    // A plain file directly under the root counts as an isolated file, and a subdirectory counts
    // if it lists any files. Either keeps the root from being deleted.
    String[] isolatedDirs = rootDir.list(isolatedFileFilter);
    if (isolatedDirs != null) {
      for (String isolatedDir : isolatedDirs) {
        if (new File(rootDir, isolatedDir).isFile()
            || listFilenames(isolatedDir, true).length > 0) {
          noIsolatedFiles = false;
          break;
        }
      }
    }
    // storeMap is empty once every store has been reclaimed or none existed; only then, with no
    // isolated files either, is the whole directory deleted.
    if (storeMap.isEmpty() && noIsolatedFiles) {
      LOGD.i("Reclaiming filesystem at path %s", path);
      File dir = new File(path);
      if (dir.exists()) {
        FileUtil.deleteDir(dir);
      }
    }
    // Nulling the maps makes any later use of this instance fail; getInstance builds a new
    // instance for the path because closeInstance removes this one.
    storeMap = null;
    fileMap = null;
    opened = false;
  }


  /* Initial creation */

  private void create() throws IOException {
    if (rootDir.exists()) {
      // Creation fails if anything exists at the path; missing parent directories are created
      // first.
      throw new IOException("Filesystem already exists at path: " + path);
    }
    rootDir.getParentFile().mkdirs();
    rootDir.mkdir();
  }

  /* metadata creation */

  private void readHeaders() throws IOException {
    File file = new File(path);
    String[] stores = file.list(storesFileFilter);
    if (stores != null) {
      for (String store : stores) {
        // The store index comes from the file name, so "12.fs" gives 12; a non-numeric name throws
        // NumberFormatException and the open fails.
        int storeIndex = Integer.parseInt(store.substring(0, store.length() - STORE_EXTENSION.length()));
        readHeader(storeIndex);
        // Stores with no entries are deleted during open. currentStoreIndex becomes the highest
        // index of a non-empty store, using max because File.list order is unspecified.
        if (!reclaimCheck(storeIndex)) {
          currentStoreIndex = Math.max(currentStoreIndex, storeIndex);
        }
      }
    }
    StoreEntry storeEntry = storeMap.get(currentStoreIndex);
    // If that store already took 100 writes, writing moves on; for example stores 0 and 1 each
    // with fileCount 100 give current index 2.
    if (storeEntry != null && storeEntry.fileCount == MAX_FILES_PER_STORE) {
      currentStoreIndex++;
    }
  }

  private void readHeader(int storeIndex) throws IOException {
    String path = getStorePath(storeIndex);
    StoreEntry storeEntry = new StoreEntry();
    // A freshly extended file has a zero-filled index, which reads as zero files and zero entries.
    storeEntry.open(path);
    MappedByteBuffer buf = storeEntry.buf;
    // File system header has the following structure
    // File count: 4 bytes.
    // Entry count: 4 bytes.
    // Per file data:
    // - file offset: 4 bytes.
    // - file length: 4 bytes.
    // - filename length: 4 bytes.
    // - filename (no terminating '\0' char).
    ((Buffer) buf).position(0);
    // The write count is restored from disk so rollover counting continues across sessions.
    storeEntry.fileCount = buf.getInt();
    int entryCount = buf.getInt();
    storeEntry.entryMap = Maps.newHashMapWithExpectedSize(entryCount);
    while (entryCount > 0) {
      int offset = buf.getInt();
      int length = buf.getInt();
      int encodedFilepathSize = buf.getInt();
      byte[] encodedFilePath = new byte[encodedFilepathSize];
      buf.get(encodedFilePath);
      StoreFileEntry fileEntry = new StoreFileEntry(storeIndex, encodedFilePath, offset, length);
      fileMap.put(fileEntry.filePath, fileEntry);
      storeEntry.entryMap.put(fileEntry.filePath, fileEntry);
      entryCount--;
    }
    storeMap.put(storeIndex, storeEntry);
  }

  /* helpers */

  private String getStorePath(int storeIndex) {
    // For example index 3 gives path + "/3.fs".
    return path + "/" + storeIndex + STORE_EXTENSION;
  }

  private StoreEntry getOrMakeStoreEntry(int storeIndex) throws  IOException {
    StoreEntry storeEntry = storeMap.get(storeIndex);
    // A missing storeMap entry gets an empty one here, which is then opened below because its raf
    // is still null.
    if (storeEntry == null) {
      storeEntry = new StoreEntry();
      storeEntry.entryMap = Maps.newHashMap();
      storeMap.put(storeIndex, storeEntry);
    }
    if (storeEntry.raf == null) {
      // A new store file gets an empty header written.
      String storePath = getStorePath(storeIndex);
      File file = new File(storePath);
      // Existence must be checked before opening, because opening in "rw" mode creates the file.
      boolean newFile = !file.exists();
      storeEntry.open(storePath);
      if (newFile) {
        writeHeader(storeEntry);
      }
    }
    return storeEntry;
  }

  /**
   * Rewrites the whole index from position 0 on every change; entry order does not matter, since
   * each entry carries its own offset. Its size is 8 bytes plus 12 plus the name length per entry,
   * so 100 names of 30 bytes need 4208 bytes. Nothing is forced here, only marked uncommitted.
   */
  private void writeHeader(StoreEntry storeEntry) {
    Preconditions.checkNotNull(storeEntry);
    MappedByteBuffer buf = storeEntry.buf;
    // File system header has the following structure
    // File count: 4 bytes.
    // Entry count: 4 bytes.
    // Per file data:
    // - file offset: 4 bytes.
    // - file length: 4 bytes.
    // - filename length: 4 bytes.
    // - filename (path based name, no terminating '\0' char).
    ((Buffer) buf).position(0);
    buf.putInt(storeEntry.fileCount);
    buf.putInt(storeEntry.entryMap.size());
    for (StoreFileEntry fileEntry : storeEntry.entryMap.values()) {
      buf.putInt(fileEntry.offset);
      buf.putInt(fileEntry.length);
      buf.putInt(fileEntry.encodedFilepath.length);
      buf.put(fileEntry.encodedFilepath);
    }
    storeEntry.uncommitted = true;
  }

  /**
   * Returns true if the store had no entries and was removed from storeMap, closed and deleted
   * from disk. The index must be present in storeMap, or checkNotNull throws NullPointerException.
   */
  private boolean reclaimCheck(int storeIndex) {
    boolean reclaimed = true;
    StoreEntry storeEntry = storeMap.get(storeIndex);
    Preconditions.checkNotNull(storeEntry);
    // Delete the store if there are no entries.
    if (storeEntry.entryMap.size() == 0) {
      storeMap.remove(storeIndex);
      Closeables.closeQuietly(storeEntry.raf);
      storeEntry.buf = null;
      String storePath = getStorePath(storeIndex);
      LOGD.i("Reclaiming store at path %s", storePath);
      File file = new File(storePath);
      file.delete();
    } else {
      reclaimed = false;
    }
    return reclaimed;
  }

}
