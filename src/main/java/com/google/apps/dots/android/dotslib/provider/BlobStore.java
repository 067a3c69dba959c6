/*
 * Stores serialized protocol-buffer blobs as files and reads them back. Each file lives under a
 * per-account, per-app directory, and that directory is repeated across several storage roots. The
 * root lists are computed in the constructor and recomputed on each media-mounted broadcast.
 * Deletable blob types use the cache-style roots, and the rest use the internal files directory.
 * Each operation builds the same candidate paths in root order: it takes the first existing file,
 * or, for a write, the first root with enough free space. After a change it clears the app-design,
 * post-summary and post-result caches for the app. Bulk deletions run as sync nodes over the same
 * candidates.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Environment;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.content.IFileSystem;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.sync.BaseSyncNode;
import com.google.apps.dots.android.dotslib.sync.SyncException;
import com.google.apps.dots.android.dotslib.sync.SyncNode;
import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.StrictChecker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsShared;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages writing and reading blobs.
 */
public class BlobStore {

  private final static Logd LOGD = Logd.get(BlobStore.class);

  /**
   * When true, getDeletableDirs also considers the external cache directory as a deletable root.
   */
  private final static boolean CONSIDER_NONPREFERRED_STORAGE = true;
  private final static boolean ALLOW_WRITES_TO_NONPREFERRED_STORAGE = true;
  /**
   * Free bytes a root's volume must exceed before a new nondeletable blob is created there (50 MB,
   * decimal).
   */
  private static final long NONDELETABLE_HEADROOM = 50_000_000;
  /**
   * Free bytes required before creating a deletable blob, which is stricter so cache data leaves
   * more room (200 MB).
   */
  private static final long DELETABLE_HEADROOM = 200_000_000;
  /**
   * Total size of the internal cache volume above which, in magazines builds, the files directory
   * is moved to the front of the deletable roots (4 GB).
   */
  private static final long LARGE_INTERNAL_CACHE_THRESHOLD = 4_000_000_000L;
  /**
   * Any character outside this set is escaped by getFilename as #hex#. The set includes space,
   * digits, ASCII letters and some punctuation, but not '/', '#' or '\'.
   */
  private static final Pattern BAD_CHARS = Pattern.compile("[^ $%&()+,\\-.0-9;=@A-Z\\[\\]^_`a-z{}~]");

  public static final String BLOB_DIR_PREFIX = "blobs.";

  /**
   * Fixed at construction as "blobs.<version>.", so each version value keeps its blobs under a
   * separate directory tree.
   */
  private final String prefixWithVersion;
  private final LocalPreferences prefs;
  private final Context appContext;
  private final BroadcastReceiver sdcardMounted;
  private final StrictChecker strictChecker;
  /**
   * Absolute root paths for deletable blobs, in preference order. updateRootDirs replaces the
   * whole list rather than changing it in place.
   */
  private List<String> deletableDirPaths;
  /**
   * Always exactly one path, the internal files directory, holding blobs that must not be dropped.
   */
  private List<String> persistentDirPaths;

  /**
   * Each type sets its subdirectory inside an app's file system, whether IFile opens it isolated,
   * and whether it goes under the deletable roots or the persistent root.
   */
  public static enum BlobType {
    APP_DESIGN("ad", true, false),
    ATTACHMENT("att", false, true),
    APPLICATION_ATTACHMENTS("aa", true, true),
    POST_RESULT("pr", false, false),
    SAVED_POST_RESULT("spr", true, false),
    URL_ATTACHMENT("url", true, true);

    final String dirName;
    final boolean isolated;  // Only accessible by this app, not others.
    final boolean isDeletable;  // Can be deleted in low-storage situations.

    BlobType(String dirName, boolean isolated, boolean isDeletable) {
      this.dirName = dirName;
      this.isolated = isolated;
      this.isDeletable = isDeletable;
    }

    public String getDirName() {
      return dirName;
    }
  }

  /**
   * Adds the direct children of f, skipping f when it is null or does not exist.
   */
  private static void addToPossibleStores(File f, List<File> stores) {
    if (f != null && f.exists()) {
      stores.addAll(Lists.newArrayList(f.listFiles()));
    }
  }

  /**
   * Returns the entries found in the external files, external cache, internal files and internal
   * cache directories, in that order.
   */
  public static List<File> getPossibleStores(Context context) {
    List<File> stores = Lists.newArrayList();
    addToPossibleStores(context.getExternalFilesDir(null), stores);
    addToPossibleStores(context.getExternalCacheDir(), stores);
    addToPossibleStores(context.getFilesDir(), stores);
    addToPossibleStores(context.getCacheDir(), stores);
    return stores;
  }

  /**
   * The receiver recomputes the root lists when external storage is mounted. The filter needs the
   * "file" data scheme because media-mounted intents carry a file: URI, and a filter without a
   * scheme would not match them.
   */
  public BlobStore(Context context, LocalPreferences prefs, StrictChecker strictChecker) {
    this.appContext = context.getApplicationContext();
    this.prefs = prefs;
    this.strictChecker = strictChecker;
    prefixWithVersion = BLOB_DIR_PREFIX + getVersion() + ".";
    sdcardMounted = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateRootDirs();
      }
    };
    IntentFilter mfilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    mfilter.addDataScheme("file");
    appContext.registerReceiver(sdcardMounted, new IntentFilter(mfilter));
    // Roots must be known before any path can be built, so they are computed immediately rather
    // than waiting for a broadcast.
    updateRootDirs();
  }

  private int getVersion() {
    // The number becomes part of the blob directory prefix, so magazines and other builds use
    // different directory trees.
    return DotsDepend.isMagazines() ? 130 : 131;
  }

  public String getBlobstorePrefixWithVersion() {
    return prefixWithVersion;
  }

  /**
   * Creates the files directory if it is missing; the result of mkdirs is not checked.
   */
  private File getPersistentRoot() {
    File filesDir  = appContext.getFilesDir();
    if (!filesDir.exists()) {
      filesDir.mkdirs();
    }
    return filesDir;
  }

  private boolean hasLargeInternalStorage() {
    // Have large internal storage bias.
    return FileUtil.getTotalBytes(appContext.getCacheDir()) > LARGE_INTERNAL_CACHE_THRESHOLD;
  }

  /**
   * Builds the deletable roots in preference order. First comes the external cache, but only when
   * storage is mounted and, from Honeycomb on, not emulated. Then, in magazines builds only, the
   * files directory, placed first when internal storage is large. The internal cache always comes
   * last. Example: a magazines build with an 8 GB internal volume and a mounted SD card gives
   * [files, external cache, cache].
   */
  @SuppressLint("NewApi")
  private List<String> getDeletableDirs() {
    List<String> dirs = Lists.newArrayList();
    File file = null;

    if (CONSIDER_NONPREFERRED_STORAGE) {
      // Add external storage preference.
      String storageState = Environment.getExternalStorageState();
      if (storageState.equals(Environment.MEDIA_MOUNTED)
          && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
              !Environment.isExternalStorageEmulated())) {
        // The below code path only created if the getExternalCacheDir() returned path
        // isn't the emulated external storage.
        file = appContext.getExternalCacheDir();
      }

      // A root is used only if its directory already exists or can be created.
      if (file != null && (file.exists() || file.mkdirs())) {
        dirs.add(file.getAbsolutePath());
      }
    }

    // Consider internal storage. Although lowest preference in magazines, it still may be large.
    if (DotsDepend.isMagazines()) {
      boolean largeInternal = hasLargeInternalStorage();
      file = appContext.getFilesDir();
      if (file.exists() || file.mkdirs()) {
        if (largeInternal) {
          dirs.add(0, file.getAbsolutePath());
        } else {
          dirs.add(file.getAbsolutePath());
        }
      }
    }

    file = appContext.getCacheDir();
    if (file.exists() || file.mkdirs()) {
      dirs.add(file.getAbsolutePath());
    }
    return dirs;
  }

  /**
   * Both lists are rebuilt from current storage state; blobs already written under a root that
   * drops out are no longer found.
   */
  private void updateRootDirs() {
    persistentDirPaths = ImmutableList.of(getPersistentRoot().getAbsolutePath());
    deletableDirPaths = getDeletableDirs();
  }

  /**
   * Appends the same suffix to each root, keeping root order. For example "/data/x/cache" becomes
   * "/data/x/cache/blobs.131.<hash>/<appId>".
   */
  private static List<String> concatStrings(List<String> strings, String postfix) {
    List<String> output = Lists.newArrayListWithExpectedSize(strings.size());
    for (String string : strings) {
      output.add(string + postfix);
    }
    return output;
  }

  /**
   * Produces "/blobs.<version>.<accountHash>" plus "/<appId>" when appId is non-null. The
   * account-level form without an app is what getAppIds lists to find app directories.
   */
  private String makeLocalFileSystemPath(String appId) {
    StringBuilder fsPathSb = new StringBuilder().append("/")
        .append(getBlobstorePrefixWithVersion())
        .append(prefs.getAccountHash());
    if (appId != null) {
      fsPathSb.append("/")
          .append(appId);
    }
    return fsPathSb.toString();
  }

  /**
   * For the two attachment types, protoId is escaped so it becomes a single safe path component;
   * other types use protoId unchanged. Examples: "a/b" becomes "att/a#2f#b" and "é" becomes
   * "att/#e9#". Because '#' is itself escaped as "#23#", the encoding stays unambiguous.
   */
  private String getFilename(String protoId, BlobType blobType) {
    if (blobType == BlobType.APPLICATION_ATTACHMENTS || blobType == BlobType.ATTACHMENT) {
      // Escape characters that are unsafe in file names as #hex#.
      StringBuilder sb = new StringBuilder(blobType.dirName.length() + 1 + protoId.length());
      sb.append(blobType.dirName);
      sb.append('/');
      // An empty id or one starting with '.' would name the directory itself or a parent. The
      // leading '#' cannot clash with an escaped name, since every literal '#' in protoId is
      // escaped. Example: ".." becomes "att/#..".
      if (protoId.length() == 0 || protoId.startsWith(".")) {
        // Prevent directory traversal.
        sb.append('#');
      }
      Matcher m = BAD_CHARS.matcher(protoId);
      int i = 0;
      // The Formatter writes straight into sb, so escapes land between the copied safe runs.
      Formatter formatter = new Formatter(sb, null);
      // Each match is a single code point, because the class has no quantifier. Text up to the
      // match is copied verbatim, the code point is written in lowercase hex between '#'
      // characters, and scanning resumes after it.
      while (m.find(i)) {
        sb.append(protoId, i, m.start());
        formatter.format("#%x#", m.group().codePointAt(0)).flush();
        i = m.end();
      }
      formatter.close();
      sb.append(protoId, i, protoId.length());

      return sb.toString();
    } else {
      return blobType.dirName + '/' + protoId;
    }
  }

  private void addPossibleFileSystems(List<String> inFsPaths, String appId, boolean preferDeletable) {
    String fsPath = makeLocalFileSystemPath(appId);
    // Yields one app file-system path per root in the chosen list, in preference order.
    inFsPaths.addAll(concatStrings(preferDeletable ? deletableDirPaths : persistentDirPaths, fsPath));
  }

  private void addPossibleBlobDirs(List<String> inPaths, boolean preferDeletable) {
    String fsPath = makeLocalFileSystemPath(null);
    // Same as addPossibleFileSystems but for the account-level directory, with no app component.
    inPaths.addAll(concatStrings(preferDeletable ? deletableDirPaths : persistentDirPaths, fsPath));
  }

  /**
   * The same relative filename is paired with each candidate app file system, so callers check the
   * roots in preference order.
   */
  private List<IFile> getPossibleBlobFiles(String appId, BlobType blobType, String protoId) {
    List<String> fsPaths = Lists.newLinkedList();
    addPossibleFileSystems(fsPaths, appId, blobType.isDeletable);
    String filename = getFilename(protoId, blobType);
    List<IFile> files = Lists.newArrayListWithCapacity(fsPaths.size());
    for (String fsPath : fsPaths) {
      files.add(new IFile(fsPath, filename, blobType.isolated));
    }
    return files;
  }

  /**
   * True only when some persistent root and some deletable root each have strictly more free bytes
   * than requested. Any capacity above zero fails when a root list is empty.
   */
  public boolean hasCapacity(BlobstoreCapacity capacity) {
    return canStore(capacity.persistentByteCount, false) && canStore(capacity.cacheByteCount, true);
  }

  /**
   * Succeeds as soon as any single root exceeds the request; space is not summed across roots.
   */
  private boolean canStore(long bytes, boolean preferDeletable) {
    List<String> possiblePaths = preferDeletable ? deletableDirPaths : persistentDirPaths;
    for (String possiblePath : possiblePaths) {
      long freeBytes = FileUtil.getFreeBytes(new File(possiblePath));
      if (freeBytes > bytes) {
        return true;
      }
    }
    return false;
  }

  /**
   * An existing copy on any root wins, so a blob keeps being read and overwritten where it was
   * first written, even after a preferred root appears. Only when none exists and forCreation is
   * set is a root chosen by headroom. Otherwise null is returned. Example: a deletable blob with
   * roots [external cache, 150 MB free; cache, 500 MB free] goes to the cache, because 150 MB does
   * not exceed 200 MB.
   */
  private IFile getBlobFile(String appId, BlobType blobType, String protoId, boolean forCreation) {
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(protoId);
    Preconditions.checkNotNull(blobType);
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    IFile blobFile = null;
    List<IFile> possibleBlobFiles = getPossibleBlobFiles(appId, blobType, protoId);
    // First ensure file exists.
    for (IFile possibleBlobFile : possibleBlobFiles) {
      if (possibleBlobFile.exists()) {
        blobFile = possibleBlobFile;
        break;
      }
    }

    if (blobFile == null && forCreation) {
      for (IFile possibleBlobFile : possibleBlobFiles) {
        long freeBytes = FileUtil.getFreeBytes(new File(possibleBlobFile.fileSystemPath));
        if (freeBytes > (blobType.isDeletable ? DELETABLE_HEADROOM : NONDELETABLE_HEADROOM)) {
          blobFile = possibleBlobFile;
          break;
        }
      }
    }
    strictChecker.finish();
    return blobFile;
  }

  /**
   * APP_DESIGN clears the app's whole design entry. The post result types clear only the entry for
   * protoId. Other types have no cache to clear.
   */
  private void clearCache(BlobType blobType, String appId, String protoId) {
    switch (blobType) {
      case APP_DESIGN:
        DotsDepend.appDesignCache().clear(appId);
        break;
      case POST_RESULT:
      case SAVED_POST_RESULT:
        DotsDepend.postSummaryCache().clear(appId, protoId);
        DotsDepend.postResultCache().clear(appId, protoId);
        break;
    }
  }

  /**
   * Type-wide form used by bulk deletion: post result types clear every entry for the app instead
   * of a single protoId.
   */
  private void clearCache(BlobType blobType, String appId) {
    switch (blobType) {
      case APP_DESIGN:
        DotsDepend.appDesignCache().clear(appId);
        break;
      case POST_RESULT:
      case SAVED_POST_RESULT:
        DotsDepend.postSummaryCache().clearApp(appId);
        DotsDepend.postResultCache().clearApp(appId);
        break;
    }
  }

  private void clearCache(String appId) {
    DotsDepend.appDesignCache().clear(appId);
    DotsDepend.postSummaryCache().clearApp(appId);
    DotsDepend.postResultCache().clearApp(appId);
  }

  /**
   * When both are given, blobProtoBytes is used and blobProto is ignored. A null appId is derived
   * from protoId as the application id it contains.
   */
  public <T extends MessageLite> void store(String appId, String protoId,
      BlobType blobType, T blobProto, byte[] blobProtoBytes) throws IOException {
    Preconditions.checkNotNull(protoId);
    Preconditions.checkState(blobProtoBytes != null || blobProto != null,
        "A proto or proto bytes are required");
    if (appId == null) {
      // If appId is not specified, assume the protoId is for an application.
      appId = ObjectId.findIdOfType(protoId, DotsShared.ObjectIdProto.Type.APPLICATION);
    }
    if (blobProtoBytes == null) {
      blobProtoBytes = blobProto.toByteArray();
    }
    store(appId, protoId, blobType, blobProtoBytes);
  }

  public IFile store(String appId, String protoId, BlobType blobType, byte[] blobProtoBytes)
      throws IOException {
    // Wraps the bytes in a stream so every write goes through storeStream.
    return storeStream(appId, protoId, blobType, new ByteArrayInputStream(blobProtoBytes));
  }

  /**
   * Throws NoSpaceLeftException when no root has headroom, or when a write fails in a way detected
   * as out-of-space; other write errors are logged and rethrown. Caches are cleared only after a
   * successful write, so readers never see a stale cache for new data.
   */
  public IFile storeStream(String appId, String protoId, BlobType blobType, InputStream is)
      throws IOException {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_WRITE);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(protoId);
    Preconditions.checkNotNull(is);

    IFile blobFile = getBlobFile(appId, blobType, protoId, true);
    if (blobFile == null) {
      throw new NoSpaceLeftException("No filesystem headroom.");
    }
    try {
      blobFile.writeStream(is);
    } catch (IOException e) {
      if (NoSpaceLeftException.detect(e)) {
        throw NoSpaceLeftException.create(e);
      }
      LOGD.w("Error %s saving stream to file: %s", e, blobFile);
      throw e;
    }
    clearCache(blobType, appId, protoId);
    strictChecker.finish();
    return blobFile;
  }

  /**
   * Returns false, leaving the builder untouched, when the blob is missing or empty. Otherwise the
   * builder is cleared first so it holds only the file's contents. On a read error it returns
   * false, and the builder may then hold partly merged data.
   */
  public boolean readBuilder(String appId, String protoId, BlobType blobType,
      MessageLite.Builder builderToFill) {
    boolean read = false;
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(protoId);
    if (appId == null) {
      // If appId is not specified, assume the protoId is for an application.
      appId = ObjectId.findIdOfType(protoId, DotsShared.ObjectIdProto.Type.APPLICATION);
    }
    Preconditions.checkNotNull(appId);
    IFile blobFile = getBlobFile(appId, blobType, protoId, false);
    if (blobFile==null || blobFile.length() == 0) {
      strictChecker.finish();
      return false;
    }
    InputStream is = null;
    try {
      is = blobFile.makeInputStream();
      builderToFill.clear();
      builderToFill.mergeFrom(is);
      read = true;
    } catch (IOException e) {
      LOGD.e(e, "Error reading proto from file: %s", blobFile);
      read = false;
    } finally {
      Closeables.closeQuietly(is);
      strictChecker.finish();
    }
    return read;
  }

  /**
   * buildPartial is used so a blob lacking required fields still yields a message instead of
   * throwing. Null means readBuilder returned false.
   */
  @SuppressWarnings("unchecked")
  public <T extends MessageLite> T read(String appId, String protoId, BlobType blobType,
      MessageLite.Builder builderToFill) {
    T result = null;
    if (readBuilder(appId, protoId, blobType, builderToFill)) {
      result = (T) builderToFill.buildPartial();
    }
    return result;
  }

  /**
   * Returns the raw file bytes, or null when the blob is missing, empty or unreadable.
   */
  public byte[] read(String appId, String protoId, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    byte[] result = null;
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(protoId);
    IFile blobFile = getBlobFile(appId, blobType, protoId, false);
    if (blobFile==null || blobFile.length() == 0) {
      strictChecker.finish();
      return null;
    }
    InputStream is = null;
    try {
      is = blobFile.makeInputStream();
      result = ByteStreams.toByteArray(is);
    } catch (IOException e) {
      LOGD.e(e, "Error reading proto from file: %s", blobFile);
      result = null;
    } finally {
      Closeables.closeQuietly(is);
      strictChecker.finish();
    }
    return result;
  }

  /**
   * Returns null for a missing or empty blob. Exceptions from makeAssetFileDescriptor propagate
   * after the checker is finished.
   */
  public AssetFileDescriptor open(String appId, String protoId, BlobType blobType)
      throws FileNotFoundException {
    AssetFileDescriptor afd = null;
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(protoId);
    IFile blobFile = getBlobFile(appId, blobType, protoId, false);
    if (blobFile==null || blobFile.length() <= 0) {
      strictChecker.finish();
      return null;
    }
    try {
      afd = blobFile.makeAssetFileDescriptor();
    } finally {
      strictChecker.finish();
    }
    return afd;
  }

  /**
   * Only the first existing copy in root order is deleted. Caches are cleared only when that
   * deletion succeeds, and false is returned when no copy exists.
   */
  public boolean delete(String appId, String protoId, BlobType blobType) {
    boolean result = false;
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_WRITE);
    if (appId == null) {
      // If appId is not specified, assume the protoId is for an application.
      appId = ObjectId.findIdOfType(protoId, DotsShared.ObjectIdProto.Type.APPLICATION);
    }
    Preconditions.checkNotNull(appId);
    IFile blobFile = getBlobFile(appId, blobType, protoId, false);
    if (blobFile != null && blobFile.delete()) {
      result = true;
    }
    if (result) {
      clearCache(blobType, appId, protoId);
    }
    strictChecker.finish();
    return result;
  }

  /** Write all changes to persistent storage */
  public void commit(String appId) throws IOException {
    Preconditions.checkNotNull(appId);
    // Covers the deletable roots first, then the persistent root.
    List<String> fsPaths = Lists.newLinkedList();
    addPossibleFileSystems(fsPaths, appId, true);
    addPossibleFileSystems(fsPaths, appId, false);

    for (String fsPath : fsPaths) {
      // When committing, just bother with existing file systems to save extra IO.
      IFileSystem fs = IFileSystem.getInstance(fsPath, false);
      if (fs == null) {
        continue;
      }
      try {
        fs.commit();
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }

  /**
   * Returns raw stored file names, escaped for the attachment types, so they are not always the
   * original protoIds. A name present on more than one root appears once per root.
   */
  public List<String> getBlobIds(String appId, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(blobType);
    List<String> protoIds = Lists.newArrayList();
    try {
      List<String> fsPaths = Lists.newLinkedList();
      addPossibleFileSystems(fsPaths, appId, blobType.isDeletable);
      for (String fsPath : fsPaths) {
        IFileSystem fs = IFileSystem.getInstance(fsPath, false);
        if (fs == null) {
          continue;
        }
        try {
          String[] filenamesInFs = fs.listFilenames(blobType.dirName, blobType.isolated);
          protoIds.addAll(Arrays.asList(filenamesInFs));
        } finally {
          IFileSystem.freeInstance(fs);
        }
      }
    } finally {
      strictChecker.finish();
    }
    return protoIds;
  }

  /**
   * True when a copy exists on any candidate root; nothing is created.
   */
  public boolean contains(String appId, String protoId, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(protoId);
    try {
      return getBlobFile(appId, blobType, protoId, false) != null;
    } finally {
      strictChecker.finish();
    }
  }

  /**
   * With createNewOkay, this may return a file that does not exist yet on a root with headroom, or
   * null when none has room.
   */
  public IFile getFile(String appId, String protoId, BlobType blobType, boolean createNewOkay) {
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(protoId);
    return getBlobFile(appId, blobType, protoId, createNewOkay);
  }

  public SyncNode getDeleteAppFilesSyncNode(String appId) {
    return new DeleteAppFilesSyncNode(this, appId);
  }

  public SyncNode getDeleteAppFilesSyncNode(String appId, BlobType blobType) {
    return new DeleteBlobsForAppSyncNode(this, appId, blobType);
  }

  /**
   * Returns a collection of application IDs that have blobstore data but aren't in the specified
   * collection.
   */
  public Collection<String> getAppIds(Collection<String> nonOrphanAppIds) {
    // Lists each entry name directly under the account-level directories, persistent root first,
    // and keeps those not in the given set. The same app id appears once per root that holds it.
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Set<String> nonOrphanAppIdsSet = Sets.newHashSet(nonOrphanAppIds);
    Collection<String> nonOrphanAppIdsOnDisk = Lists.newArrayList();
    List<String> dirPaths = Lists.newLinkedList();
    addPossibleBlobDirs(dirPaths, false);
    addPossibleBlobDirs(dirPaths, true);

    try {
      for (String dirPath : dirPaths) {
        File dir = new File(dirPath);
        File[] fsFiles = dir.listFiles();
        if (fsFiles != null) {
          for (File fsFile : fsFiles) {
            String appId = fsFile.getName();
            if (!nonOrphanAppIdsSet.contains(appId)) {
              nonOrphanAppIdsOnDisk.add(appId);
            }
          }
        }
      }
    } finally {
      strictChecker.finish();
    }

    return nonOrphanAppIdsOnDisk;
  }

  /**
   * Deletes all blobs of one type for an application in their various file systems,
   * then commits each file system.
   */
  private static class DeleteBlobsForAppSyncNode extends BaseSyncNode {
    private final String appId;
    private final BlobType blobType;
    private final BlobStore blobStore;

    public DeleteBlobsForAppSyncNode(BlobStore blobStore, String appId, BlobType blobType) {
      this.appId = appId;
      this.blobType = blobType;
      this.blobStore = blobStore;
    }

    /**
     * Clears caches first, then empties the type's directory on each existing file system and
     * commits it. A commit failure is logged rather than thrown, so the remaining roots are still
     * processed.
     */
    @Override
    protected SyncNode syncSelf() throws SyncException {
      blobStore.clearCache(blobType, appId);
      List<String> fsPaths = Lists.newLinkedList();
      blobStore.addPossibleFileSystems(fsPaths, appId, blobType.isDeletable);
      for (String fsPath : fsPaths) {
        IFileSystem fs = IFileSystem.getInstance(fsPath, false);
        if (fs == null) {
          continue;
        }
        boolean isolated = blobType.isolated;
        String[] filenamesInFs = fs.listFilenames(blobType.dirName, isolated);
        for (String filename : filenamesInFs) {
          fs.deleteFile(blobType.dirName + "/" + filename, isolated);
        }
        try {
          fs.commit();
        } catch (IOException e) {
          logd().w("Error deleting blobs for appId %s, blobType: %s", appId, blobType);
        } finally {
          IFileSystem.freeInstance(fs);
        }
      }
      return super.syncSelf();
    }
  }

  private static class DeleteAppFilesSyncNode extends BaseSyncNode {
    private final String appId;
    private final BlobStore blobStore;

    public DeleteAppFilesSyncNode(BlobStore blobStore, String appId) {
      this.appId = appId;
      this.blobStore = blobStore;
    }

    /**
     * Clears every cache for the app, then adds one deletion child per candidate file system,
     * deletable roots first, before returning the base result.
     */
    @Override
    protected SyncNode syncSelf() throws SyncException {
      blobStore.clearCache(appId);
      List<String> fsPaths = Lists.newLinkedList();
      blobStore.addPossibleFileSystems(fsPaths, appId, true);
      blobStore.addPossibleFileSystems(fsPaths, appId, false);
      for (String fsPath : fsPaths) {
        addChild(new DeleteFileSystemNode(fsPath));
      }
      return super.syncSelf();
    }
  }

  /**
   * Deletes a file system.
   */
  private static class DeleteFileSystemNode extends BaseSyncNode {
    /**
     * Absolute path of one app file system, as built by addPossibleFileSystems.
     */
    private final String path;

    public DeleteFileSystemNode(String path) {
      this.path = path;

    }

    /**
     * A deletion failure is only logged, so this node still completes.
     */
    @Override
    protected SyncNode syncSelf() throws SyncException {
      try {
        IFileSystem.delete(path);
      } catch (IOException e) {
        logd().w("Error deleting file system at path %s", path);
      }
      return super.syncSelf();
    }
  }

}
