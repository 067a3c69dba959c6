package com.google.apps.dots.android.dotslib.content;

import android.content.res.AssetFileDescriptor;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.util.BytePool;
import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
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
 * A file system that stores many small files packed together in a few store files, each of which
 * starts with a fixed-size header indexing the files it contains.
 *
 * Files kept outside the stores ("isolated" files) are stored one file per file in the
 * filesystem's directory.
 */
public class IFileSystem {
  private static final Logd LOGD = Logd.get(IFileSystem.class);

  /** Number of files written to a store before a new store is started. */
  private static final int MAX_FILES_PER_STORE = 100;

  /**
   * Caps the encoded byte length of a stored path so that a full header fits in HEADER_SIZE. The
   * worst case is 8 + 100 × (12 + 187) = 19908 bytes, which is within 20000.
   */
  private static final int MAX_ENCODED_FILE_PATH_LENGTH = 187;

  // Size of the mapped header at the start of each store file
  private static final int HEADER_SIZE = 20000;

  private static final String STORE_EXTENSION = ".fs";

  /**
   * When more than this many instances are open, getInstance closes the ones nobody references.
   */
  private static final int FS_CLEANUP_THRESHOLD = 6;

  /**
   * Store files are named "<storeIndex>.fs", and readHeaders parses the index back out of the
   * name.
   */
  private static final FilenameFilter storesFileFilter = new FilenameFilter() {
    public boolean accept(File dir, String filename) {
      return filename.endsWith(STORE_EXTENSION);
    }
  };

  /**
   * Any name not ending in ".fs" counts as isolated. The same test stops isolated paths from
   * naming a store file.
   */
  private static final FilenameFilter isolatedFileFilter = new FilenameFilter() {
    public boolean accept(File dir, String filename) {
      return !filename.endsWith(STORE_EXTENSION);
    }
  };

  /**
   * The instance maps are shared by the write threads, so the concurrency level matches their
   * count.
   */
  private static final MapMaker concurrentMapMaker = new MapMaker()
      .concurrencyLevel(DotsAsyncTask.writeThreadCount());

  /**
   * Guarded by its own monitor. Keys are the path strings exactly as passed, so two spellings of
   * one directory give two instances.
   */
  private static final Map<String, IFileSystem> openedInstances = Maps.newHashMap();

  private final boolean supportLegacyFiles;

  /** Statistics */
  private static int tmpFileCounter = 0;

  /**
   * Returns the instance for the supplied path, opening it if it exists and creating it if it
   * doesn't exist (if createIfMissing is true).
   *
   * Will return null if the instance can not be opened or created.
   */
  public static IFileSystem getInstance(String path, boolean createIfMissing) {
    boolean supportLegacyFiles = DotsDepend.isMagazines();
    return getInstance(path, createIfMissing, supportLegacyFiles);
  }

  public static IFileSystem getInstance(String path, boolean createIfMissing,
      boolean supportLegacyFiles) {
    synchronized (openedInstances) {
      IFileSystem fs = openedInstances.get(path);
      if (fs == null) {
        fs = new IFileSystem(path, supportLegacyFiles);
        try {
          boolean opened = fs.open(createIfMissing);
          if (opened) {
            openedInstances.put(path, fs);
            LOGD.i("Opened fs: %s", path);
          } else {
            if (createIfMissing) {
              LOGD.e("Failed to create fs: %s", path);
            }
            fs = null;
          }
        } catch (IOException ioe) {
          LOGD.e("Failed to open fs: %s", path);
          fs = null;
        }
      }
      if (fs != null) {
        // The count goes up before the cleanup below, so the instance being returned has a
        // reference and cannot be closed by it.
        fs.refCount++;
      }

      // Don't hang on to too many IFS instances forever.
      if (openedInstances.size() > FS_CLEANUP_THRESHOLD) {
        freeUnusedInstances();
      }
      return fs;
    }
  }

  /**
   * Releases a reference to fs. The IFS may later be closed if nobody else is interested.
   */
  public static void freeInstance(IFileSystem fs) {
    if (fs != null) {
      synchronized (openedInstances) {
        // Each call must match one successful getInstance. An extra release fails this check.
        Preconditions.checkState(fs.refCount > 0);
        fs.refCount--;
      }
    }
  }

  /**
   * Closes all filesystems that are no longer referenced.
   */
  public static void freeUnusedInstances() {
    int startCount;
    int endCount;
    synchronized (openedInstances) {
      startCount = openedInstances.size();
      List<IFileSystem> unusedInstances = Lists.newLinkedList();
      for (IFileSystem filesystem : openedInstances.values()) {
        if (filesystem.refCount == 0) {
          unusedInstances.add(filesystem);
        }
      }
      for (IFileSystem filesystem : unusedInstances) {
        try {
          closeInstance(filesystem);
        } catch (IOException e) {
          LOGD.w("Error closing filesystem %s", filesystem.path);
        }
      }
      endCount = openedInstances.size();
    }
    LOGD.i("Closed %d instances, %d remaining open", startCount - endCount, endCount);
  }

  /**
   * Callers hold the openedInstances lock.
   */
  private static void closeInstance(IFileSystem fs) throws IOException {
    fs.close();
    openedInstances.remove(fs.path);
    LOGD.i("Closed fs: %s", fs.path);
  }

  public static boolean delete(String path) throws IOException {
    boolean deleted = false;

    synchronized (openedInstances) {
      IFileSystem fs = openedInstances.get(path);
      if (fs != null) {
        // A referenced filesystem is never deleted. An unreferenced one is closed before its
        // directory is removed.
        if (fs.refCount > 0) {
          LOGD.i("Failed to delete fs because in use: %s", path);
          return false;
        }
        closeInstance(fs);
      }

      deleted = FileUtil.deleteDir(new File(path));
      if (deleted) {
        LOGD.i("Deleted fs: %s", path);
      } else {
        LOGD.i("Failed to delete fs because in it doesn't exist: %s", path);
      }
    }
    return deleted;
  }

  // Support for isolated files, which are kept as plain files in the filesystem's directory.

  public static byte[] readIsolatedFile(String fsPath, String filePath)
      throws FileNotFoundException, IOException {
    File file = getIsolatedFile(fsPath, filePath);
    byte[] result = FileUtil.readBytes(file);
    // Only a missing file becomes FileNotFoundException. A null result for an existing file is
    // returned as is.
    if (result == null && !file.exists()) {
      throw new FileNotFoundException();
    }
    return result;
  }

  public static int getIsolatedFileLength(String fsPath, String filePath) {
    File file = getIsolatedFile(fsPath, filePath);
    // A missing file gives 0, and the cast truncates lengths above Integer.MAX_VALUE.
    return (int) file.length();
  }

  public static String[] listIsolatedFilenames(String fsPath, String directory) {
    File dir = getIsolatedFile(fsPath, directory);
    // Store files are excluded, and a missing directory yields an empty array instead of null.
    String[] result = dir.list(isolatedFileFilter);
    if (result == null) {
      result = new String[0];
    }
    return result;
  }

  public static void writeIsolatedFile(String fsPath, String filePath, byte[] data)
      throws IOException {
    writeIsolatedStream(fsPath, filePath, new ByteArrayInputStream(data));
  }

  public static void writeIsolatedStream(String fsPath, String filePath, InputStream is)
      throws IOException {
    File isolatedFile = getIsolatedFile(fsPath, filePath);
    // Make sure the parent directories exist
    isolatedFile.getParentFile().mkdirs();
    FileUtil.writeStream(LOGD.getTag(), "isolated file", isolatedFile, is);
  }

  public static boolean isolatedFileExists(String fsPath, String filePath) {
    return getIsolatedFile(fsPath, filePath).exists();
  }

  public static FileRegion makeIsolatedFileRegion(String fsPath, String filePath) {
    File isolatedFile = getIsolatedFile(fsPath, filePath);
    String storePath = isolatedFile.getAbsolutePath();
    long offset = 0;
    // A missing file still gives a region, with length 0.
    long length = isolatedFile.length();
    return new FileRegion(storePath, offset, length);
  }

  public static boolean deleteIsolatedFile(String fsPath, String filePath) {
    // Paths ending in ".fs" are refused, so a store file cannot be deleted this way.
    return isolatedFileFilter.accept(null, filePath) ? getIsolatedFile(fsPath, filePath).delete()
        : false;
  }

  protected static File getIsolatedFile(String fsPath, String filePath) {
    // Returns null for ".fs" paths.
    return isolatedFileFilter.accept(null, filePath) ? new File(fsPath + "/" + filePath) : null;
  }

  /* Normal Instance Stuff  */

  private final byte[] buffer = new byte[8192];
  private final String path;
  private final File rootDir;
  private final Object writeLock = new Object();

  /**
   * Maps each full file path to its entry across all stores. Each entry also sits in its own
   * store's entryMap.
   */
  private Map<String, StoreFileEntry> fileMap = concurrentMapMaker.makeMap();

  /**
   * Keyed by store index. Stores whose last entry is deleted are removed.
   */
  private Map<Integer, StoreEntry> storeMap = concurrentMapMaker.makeMap();
  private boolean opened;
  private int refCount = 0;
  /**
   * The store that receives new writes. It advances once that store has taken MAX_FILES_PER_STORE
   * writes.
   */
  private int currentStoreIndex = 0;

  protected IFileSystem(String path, boolean supportLegacyFiles) {
    this.path = path;
    rootDir = new File(path);
    this.supportLegacyFiles = supportLegacyFiles;
  }

  @Override
  public String toString() {
    return String.format("IFS[%s]", path);
  }

  public String path() {
    return path;
  }

  /**
   * Indicates whether a file at the supplied path exists in the filesystem.
   */
  public boolean fileExists(String filePath, boolean isolated) {
    boolean exists = false;
    if (!isolated) {
      Preconditions.checkState(opened);
      exists = fileMap.containsKey(filePath);
    }
    // With legacy support, a path missing from the stores falls back to a plain file of the same
    // name.
    if (isolated || (!exists && supportLegacyFiles)) {
      exists = isolatedFileExists(path, filePath);
    }
    return exists;
  }

  /**
   * Returns the filenames at the supplied directory path in the filesystem.
   */
  public String[] listFilenames(String directory, boolean isolated) {
    ArrayList<String> storeFilenames = null;
    if (!isolated) {
      Preconditions.checkState(opened);
      // For example, directory "a" gives prefix "a/", so "a/b/c" is listed as "b/c". Names deeper
      // than one level keep their remainder.
      String s = Strings.isNullOrEmpty(directory) ? "" : directory + "/";
      int prefixLength = s.length();
      storeFilenames = Lists.newArrayListWithCapacity(fileMap.size());
      for (String path : fileMap.keySet()) {
        if (path.startsWith(s)) {
          storeFilenames.add(path.substring(prefixLength));
        }
      }
    }

    String[] isolatedFilenames = null;
    // With legacy support, a name present both in a store and as a plain file is listed twice.
    if (isolated || supportLegacyFiles) {
      isolatedFilenames = listIsolatedFilenames(path, directory);
    }

    int storeCount = storeFilenames == null ? 0 : storeFilenames.size();
    int isolatedCount = isolatedFilenames == null ? 0 : isolatedFilenames.length;
    String[] result = new String[storeCount + isolatedCount];
    if (storeCount > 0) {
      storeFilenames.toArray(result);
    }
    if (isolatedCount > 0) {
      System.arraycopy(isolatedFilenames, 0, result, storeCount, isolatedCount);
    }
    return result;
  }

  /**
   * Returns the data stored in a file at the supplied path in the filesystem.
   */
  public byte[] readFile(String filePath, boolean isolated) throws FileNotFoundException,
      IOException {
    byte[] data = null;
    AssetFileDescriptor assetFileDescriptor =
        makeFileRegion(filePath, isolated).makeAssetFileDescriptor();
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

  /**
   * Returns the length of a file stored in the filesystem.
   */
  public int getLength(String filePath, boolean isolated) throws FileNotFoundException {
    // -1 means "not found in any store", which lets the legacy lookup below run.
    int length = -1;

    if (!isolated) {
      Preconditions.checkState(opened);
      StoreFileEntry fileEntry = fileMap.get(filePath);
      if (fileEntry == null) {
        if (!supportLegacyFiles) {
          throw new FileNotFoundException(filePath);
        }
      } else {
        length = fileEntry.length;
      }
    }

    if (isolated || (length == -1 && supportLegacyFiles)) {
      length = getIsolatedFileLength(path, filePath);
    }

    return length;
  }

  /**
   * Returns a file region for the supplied path in the filesystem.
   */
  public FileRegion makeFileRegion(String filePath, boolean isolated) throws FileNotFoundException {

    FileRegion fileRegion = null;

    if (!isolated) {
      // Not a isolated file so look in the file store.
      String storePath = null;
      int offset = -1;
      int length = -1;

      Preconditions.checkState(opened);
      StoreFileEntry fileEntry = fileMap.get(filePath);
      if (fileEntry == null) {
        if (!supportLegacyFiles) {
          throw new FileNotFoundException(filePath);
        }
      } else {
        // Translate the entry to a FileRegion
        storePath = getStorePath(fileEntry.storeIndex);
        offset = fileEntry.offset;
        length = fileEntry.length;
      }

      if (storePath != null) {
        fileRegion = new FileRegion(storePath, offset, length);
      }
    }

    // If the file is not in a store then look for it as an isolated file
    if (isolated || (fileRegion == null && supportLegacyFiles)) {
      fileRegion = makeIsolatedFileRegion(path, filePath);
    }

    return fileRegion;
  }

  /**
   * Writes fully-available data to the supplied path.
   */
  public void writeFile(String filePath, byte[] data, boolean isolated) throws IOException {
    writeStream(filePath, new ByteArrayInputStream(data), isolated);
  }

  /**
   * Writes data from a stream to the supplied path.
   */
  public void writeStream(String filePath, InputStream in, boolean isolated) throws IOException {
    if (in instanceof ByteArrayInputStream) {
      ByteArrayInputStream bais = (ByteArrayInputStream) in;
      if (isolated) {
        writeIsolatedStream(path, filePath, bais);
      } else {
        writeStreamSynchronized(filePath, bais);
      }
    } else {
      if (isolated) {
        // writeIsolatedStream doesn't use synchronized, so we don't need to pre-read this stream.
        writeIsolatedStream(path, filePath, in);
      } else {
        // Store writes hold the write lock, so the stream is made fully available before
        // writing to avoid reading from a slow source while holding the lock.

        // Fast-path for "small" streams, which are quite common. Fill up a buffer and make a fully-
        // available byte array input stream before synchronizing.
        BytePool bytePool = DotsDepend.bytePool();
        int streamBufferSize = DotsDepend.util().scaleForMemoryClass(65536, 16);
        byte[] scratch = bytePool.acquire(streamBufferSize);
        // A full read may mean more data remains, so a stream of exactly the buffer size also
        // takes the temp-file path.
        int readCount = ByteStreams.read(in, scratch, 0, scratch.length);
        ByteArrayInputStream bufferStream = new ByteArrayInputStream(scratch, 0, readCount);
        if (readCount < scratch.length) {
          // Hit the end of the stream, so the buffer is complete.
          writeStreamSynchronized(filePath, bufferStream);
        } else {
          // The stream is larger than the buffer, so copy it to a temporary file first and
          // write the store entry from that.
          LOGD.i("Creating tmp file: %d", tmpFileCounter++);
          File base = new File(path);
          base.mkdirs();
          File tempFile = null;
          FileOutputStream fileOutput = null;
          FileInputStream fileInput = null;
          try {
            // createTempFile needs a prefix of at least three characters, so shorter file names
            // throw IllegalArgumentException.
            tempFile = File.createTempFile(new File(filePath).getName(), ".tmp", base);
            fileOutput = new FileOutputStream(tempFile);
            // This stream reads from offset 0, so after the flush it sees the whole copied stream.
            fileInput = new FileInputStream(tempFile);

            // Create a stream with the bytes from the buffer and the remaining of the large stream.
            SequenceInputStream sis = new SequenceInputStream(bufferStream, in);
            ByteStreams.copy(sis, fileOutput);
            sis.close();
            fileOutput.flush();
            writeStreamSynchronized(filePath, fileInput);
          } finally {
            if (tempFile != null && tempFile.exists()) {
              tempFile.delete();
            }
            Closeables.close(fileOutput, true);
            Closeables.closeQuietly(fileInput);
          }
        }

        // bufferStream reads straight from scratch, so scratch is returned to the pool only after
        // the write that uses it has finished.
        bytePool.release(scratch);
      }
    }
  }

  private void writeStreamSynchronized(String filePath, InputStream in) throws IOException {
    synchronized (writeLock) {
      // Writes are synchronized because we need a coherent snapshot of the map and header file
      // which requires no interleaving writes.
      Preconditions.checkState(opened);
      // Making sure we haven't introduced multiple entries for the same file. If this occurs,
      // we'll never be able to reclaim the space of the first instance.
      deleteFile(filePath, false);
      int storeIndex = currentStoreIndex;
      StoreEntry storeEntry = getOrMakeStoreEntry(storeIndex);

      // Append the file data to the end of the store
      RandomAccessFile raf = storeEntry.raf;
      // Data always lands at or past HEADER_SIZE because open() sizes new stores to it. Offsets
      // are ints, so a store tops out at Integer.MAX_VALUE bytes.
      int offset = (int) raf.length();
      raf.seek(offset);
      int length = 0;
      while (true) {
        int bufferByteCount = in.read(buffer);
        if (bufferByteCount <= 0) {
          break;
        }
        raf.write(buffer, 0, bufferByteCount);
        length += bufferByteCount;
      }
      StoreFileEntry fileEntry = new StoreFileEntry(storeIndex, filePath, offset, length);

      // Update the file map to contain the new file.
      fileMap.put(filePath, fileEntry);

      // Update the header to contain the new entry.
      StoreEntry header = storeMap.get(fileEntry.storeIndex);
      // fileCount counts writes, not live files, and deletes never lower it. A store therefore
      // stops taking writes after 100 of them even if some were deleted.
      header.fileCount++;
      header.entryMap.put(filePath, fileEntry);
      writeHeader(header);

      // Check to see if the store has filled up and needs to start writing to a new one.
      if (header.fileCount == MAX_FILES_PER_STORE) {
        // An equality test is enough because fileCount rises by one per write and the index moves
        // on at once.
        currentStoreIndex++;
      }
    }
  }

  /**
   * Deletes a file from the filesystem.
   */
  public boolean deleteFile(String filePath, boolean isolated) {
    boolean deleted = false;
    if (!isolated) {
      Preconditions.checkState(opened);
      // Delete files saved to the file system.
      StoreFileEntry fileEntry = fileMap.get(filePath);

      if (fileEntry == null) {
        deleted = false;
      } else {
        // Update the header to remove the file entry
        synchronized (writeLock) {
          // Removed under the lock that writes hold, and only if no other delete or write has
          // replaced the entry since it was looked up.
          if (fileMap.get(filePath) == fileEntry) {
            fileMap.remove(filePath);
            // Updating the header entry needs a coherent snapshot of it.
            StoreEntry storeEntry = storeMap.get(fileEntry.storeIndex);
            storeEntry.entryMap.remove(filePath);
            writeHeader(storeEntry);
            // Deletes the store file when this was its last live entry.
            reclaimCheck(fileEntry.storeIndex);
            deleted = true;
          }
        }
      }
    }

    if (isolated || (!deleted && supportLegacyFiles)) {
      deleted = deleteIsolatedFile(path, filePath);
    }

    return deleted;
  }

  /**
   * Forces each store's header and data to disk. Until then, header changes exist only in the
   * mapped buffer.
   */
  public void commit() throws IOException {
    Preconditions.checkState(opened);
    for (StoreEntry entry : storeMap.values()) {
      entry.commit();
    }
  }

  protected boolean open(boolean createIfMissing) throws IOException {
    if (!opened) {
      File file = new File(path);
      if (file.exists()) {
        if (!file.isDirectory()) {
          throw new IOException("Expected a directory at path: " + path);
        }
      } else {
        if (!createIfMissing) {
          return false;
        }
        create();
      }
      try {
        readHeaders();
      } catch (IFileSystemStoreCorruptionException e) {
        LOGD.e(e, "Detected a corrupt ifilesytem store: %s", e.storePath);

        // Have all offline data cleared on the next restart.
        DotsDepend.dataWipeUtil().forceClearDataOnRestart();
      }

      opened = true;
    }
    return true;
  }

  protected void close() throws IOException {
    if (opened) {
      for (StoreEntry storeEntry : storeMap.values()) {
        // Closed without forcing, so header changes since the last commit are not explicitly
        // flushed.
        storeEntry.close(false);
      }

      // If the filesystem is empty (no stores or isolated files exist) then clean up the file system.
      boolean noIsolatedFiles = true;
      // A plain file directly under the root counts, and so does a non-store subdirectory that
      // holds files.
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
      if (storeMap.isEmpty() && noIsolatedFiles) {
        LOGD.i("Reclaiming filesystem at path %s", path);
        File dir = new File(path);
        if (dir.exists()) {
          FileUtil.deleteDir(dir);
        }
      }

      // With opened false and the maps cleared, this instance is unusable, and getInstance builds
      // a new one for the path.
      storeMap = null;
      fileMap = null;
      opened = false;
    }
  }

  private void create() throws IOException {
    if (rootDir.exists()) {
      throw new IOException("Filesystem already exists at path: " + path);
    }
    rootDir.getParentFile().mkdirs();
    rootDir.mkdir();
  }

  private void readHeaders() throws IOException {
    File file = new File(path);
    String[] stores = file.list(storesFileFilter);
    if (stores != null) {
      for (String store : stores) {
        // A ".fs" name whose prefix is not an integer throws NumberFormatException out of open.
        int storeIndex = Integer.parseInt(store.substring(0, store.length() - STORE_EXTENSION
            .length()));
        readHeader(storeIndex);

        // Identify the most recent store that's in the filesystem so we keep filling it up.
        if (!reclaimCheck(storeIndex)) {
          currentStoreIndex = Math.max(currentStoreIndex, storeIndex);
        }
      }
    }

    // If the current store filled up then increment this it so a new store is used on the next
    // write.
    StoreEntry storeEntry = storeMap.get(currentStoreIndex);
    // A store that was already full when loaded takes no more writes.
    if (storeEntry != null && storeEntry.fileCount == MAX_FILES_PER_STORE) {
      currentStoreIndex++;
    }
  }

  private void readHeader(int storeIndex) throws IOException {
    String storePath = getStorePath(storeIndex);
    StoreEntry storeEntry = new StoreEntry();
    storeEntry.open(storePath);
    MappedByteBuffer buf = storeEntry.buf;
    ((Buffer) buf).position(0);
    storeEntry.fileCount = buf.getInt();
    int entryCount = buf.getInt();
    storeEntry.entryMap = Maps.newHashMapWithExpectedSize(entryCount);
    for (; entryCount > 0; entryCount--) {
      int offset = buf.getInt();
      int length = buf.getInt();
      int encodedFilepathSize = buf.getInt();

      long maxFileLength = storeEntry.raf.length();
      // Offsets and lengths must lie inside the store file. Otherwise the whole open is treated as
      // corruption.
      if (offset < 0 || offset > maxFileLength) {
        throw new IFileSystemStoreCorruptionException(storePath, "Invalid offset " + offset);
      }
      if (length < 0 || length + offset > maxFileLength) {
        throw new IFileSystemStoreCorruptionException(storePath, "Invalid length " + length);
      }
      // Checked before allocating, so a corrupt size cannot request a large array.
      if (encodedFilepathSize < 0 || encodedFilepathSize > MAX_ENCODED_FILE_PATH_LENGTH) {
        throw new IFileSystemStoreCorruptionException(storePath, "Invalid encodedFilepathSize "
            + encodedFilepathSize);
      }

      byte[] encodedFilePath = new byte[encodedFilepathSize];
      buf.get(encodedFilePath);
      StoreFileEntry fileEntry = new StoreFileEntry(storeIndex, encodedFilePath, offset, length);
      fileMap.put(fileEntry.filePath, fileEntry);
      storeEntry.entryMap.put(fileEntry.filePath, fileEntry);
    }
    storeMap.put(storeIndex, storeEntry);
  }

  private String getStorePath(int storeIndex) {
    return path + "/" + storeIndex + STORE_EXTENSION;
  }

  private StoreEntry getOrMakeStoreEntry(int storeIndex) throws IOException {
    StoreEntry storeEntry = storeMap.get(storeIndex);
    if (storeEntry == null) {
      storeEntry = new StoreEntry();
      storeEntry.entryMap = Maps.newHashMap();
      String storePath = getStorePath(storeIndex);
      File file = new File(storePath);
      // Checked before open(), because open() creates the file.
      boolean isNew = !file.exists();
      storeEntry.open(storePath);
      if (isNew) {
        writeHeader(storeEntry);
      }
      storeMap.put(storeIndex, storeEntry);
    }
    return storeEntry;
  }

  /**
   * Header layout is int fileCount, int entryCount, then per entry int offset, int length, int
   * path byte count and the path bytes. At most 100 entries times 199 bytes plus 8 fits in
   * HEADER_SIZE.
   */
  private void writeHeader(StoreEntry storeEntry) {
    Preconditions.checkNotNull(storeEntry);
    MappedByteBuffer buf = storeEntry.buf;
    ((Buffer) buf).position(0);
    buf.putInt(storeEntry.fileCount);
    buf.putInt(storeEntry.entryMap.size());
    for (StoreFileEntry fileEntry : storeEntry.entryMap.values()) {
      buf.putInt(fileEntry.offset);
      buf.putInt(fileEntry.length);
      buf.putInt(fileEntry.encodedFilepath.length);
      buf.put(fileEntry.encodedFilepath);
    }
    // Only marks the store dirty. The bytes are forced to disk in commit().
    storeEntry.uncommitted = true;
  }

  /**
   * @return true if the store was deleted.
   */
  private boolean reclaimCheck(int storeIndex) {
    boolean reclaimed = true;
    StoreEntry storeEntry = storeMap.get(storeIndex);
    Preconditions.checkNotNull(storeEntry);
    // Uses live entries, not fileCount, so a full store stays until all its files are deleted.
    if (storeEntry.entryMap.size() == 0) {
      storeMap.remove(storeIndex);
      try {
        storeEntry.close(false);
      } catch (IOException e) {
        LOGD.w("Error closing store %d", storeIndex);
      }
      String storePath = getStorePath(storeIndex);
      LOGD.i("Reclaiming store at path %s", storePath);
      File file = new File(storePath);
      file.delete();
    } else {
      reclaimed = false;
    }
    return reclaimed;
  }

  private static class StoreEntry {
    public RandomAccessFile raf;
    public MappedByteBuffer buf;
    public int fileCount;
    public Map<String, StoreFileEntry> entryMap;
    public boolean uncommitted;

    void open(String path) throws IOException {
      raf = new RandomAccessFile(path, "rw");
      // A new file is extended with zero bytes, which read back as fileCount 0 and entryCount 0.
      // File data is appended after this region.
      if (raf.length() == 0) {
        raf.setLength(HEADER_SIZE);
      }
      // Only the header region is mapped. File contents go through raf.
      buf = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, HEADER_SIZE);
    }

    /**
     * Closes the RandomAccessFile
     * @param commit commit pending header changes before closing.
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
        // The first call flushes the mapped header. The second flushes the appended data without
        // file metadata.
        buf.force();
        raf.getChannel().force(false);
        uncommitted = false;
      }
    }
  }

  private static class StoreFileEntry {
    public final int storeIndex;
    public final String filePath;
    public final byte[] encodedFilepath;
    public final int offset;
    public final int length;

    public StoreFileEntry(int storeIndex, String filePath, int offset, int length)
        throws IOException {
      this.storeIndex = storeIndex;
      this.filePath = filePath;
      // Uses the platform default charset. The length limit applies to the encoded bytes, not the
      // characters.
      this.encodedFilepath = filePath.getBytes();
      this.offset = offset;
      this.length = length;
      validateEncodedFileLength();
    }

    public StoreFileEntry(int storeIndex, byte[] encodedFilepath, int offset, int length)
        throws IOException {
      this.storeIndex = storeIndex;
      this.filePath = new String(encodedFilepath);
      this.encodedFilepath = encodedFilepath;
      this.offset = offset;
      this.length = length;
      validateEncodedFileLength();
    }

    private void validateEncodedFileLength() throws IOException {
      if (encodedFilepath.length > MAX_ENCODED_FILE_PATH_LENGTH) {
        throw new IOException("Encoded file path too long: " + encodedFilepath.length);
      }
    }
  }

}
