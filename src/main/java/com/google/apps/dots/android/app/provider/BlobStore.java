/*
 * Saves, reads, lists and deletes binary blobs for an account, grouped by app and blob type,
 * across several storage roots. The roots for persistent and deletable blobs are computed at
 * construction and again on each media mount; a type's deletable flag picks which root list it
 * uses. A blob's path is root, versioned account directory, app id, type directory and escaped
 * object id. Lookups take the first candidate where the file exists, and writes fall back to the
 * first candidate with enough free space. Writes and deletes clear the in-memory caches for the
 * affected app or post, and strictChecker start and finish calls wrap the I/O.
 */
package com.google.apps.dots.android.app.provider;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Environment;

import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.IFile;
import com.google.apps.dots.android.app.content.IFileSystem;
import com.google.apps.dots.android.app.content.PostResultCache;
import com.google.apps.dots.android.app.content.PostSummaryCache;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.sync.BaseSyncNode;
import com.google.apps.dots.android.app.sync.SyncException;
import com.google.apps.dots.android.app.sync.SyncNode;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.FileUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.StrictChecker;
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
 * A class responsible for saving and retrieving blobs from a file system of some sort.
 */
public class BlobStore {

  /**
   * Directory names under each root start with this prefix, then a version number, a dot and the
   * account hash, as built by the constructor and makeLocalFileSystemPath.
   */
  public static final String BLOB_DIR_PREFIX = "blobs.";

  private static final Logd LOGD = Logd.get(BlobStore.class);

  /**
   * Matches any single character outside the allowed set, and getFilename rewrites each match as
   * '#', its hex code point and '#'. Because '#' and '/' are outside the set, an id holding them
   * is escaped too, so it can't add a directory level or be read as an escape.
   */
  private static final Pattern BAD_CHARS = Pattern.compile("[^ $%&()+,\\-.0-9;=@A-Z\\[\\]^_`a-z{}~]");

  private static final boolean CONSIDER_NONPREFERRED_STORAGE = true;
  private static final boolean ALLOW_WRITES_TO_NONPREFERRED_STORAGE = true;

  /** Minimum number of free bytes a filesystem must have before a new blob is created on it. */
  private static final long FILE_SYSTEM_HEADROOM = 100 * 1000 * 1000;

  /**
   * Four billion bytes of total size on the internal cache filesystem; the L suffix keeps the
   * product in long, since it exceeds the int range.
   */
  private static final long LARGE_INTERNAL_CACHE_THRESHOLD = 4000 * 1000 * 1000L;

  private final Application application;
  private final BroadcastReceiver sdcardMounted;
  private final LocalPreferences prefs;
  private final String prefixWithVersion;
  private final StrictChecker strictChecker;

  /**
   * Root lists read by every lookup; updateRootDirs replaces both together, at construction and on
   * each mount broadcast.
   */
  private List<String> persistentDirPaths;
  private List<String> deletableDirPaths;

  /**
   * Appends the entries inside file when it exists; a null file, as the external directory getters
   * can return, is ignored.
   */
  private static void addToPossibleStores(File file, List<File> fileList) {
    if (file != null && file.exists()) {
      fileList.addAll(Lists.newArrayList(file.listFiles()));
    }
  }

  /**
   * Gathers the entries of the external files, external cache, internal files and internal cache
   * directories, in that order, using only the application and no BlobStore state.
   */
  public static List<File> getPossibleStores(Application application) {
    List<File> fileList = Lists.newArrayList();
    addToPossibleStores(application.getExternalFilesDir(null), fileList);
    addToPossibleStores(application.getExternalCacheDir(), fileList);
    addToPossibleStores(application.getFilesDir(), fileList);
    addToPossibleStores(application.getCacheDir(), fileList);
    return fileList;
  }

  /**
   * Computes the versioned prefix before updateRootDirs so that path building works, registers for
   * media mounts so the roots are recomputed, and sets whether attachments are isolated for this
   * app flavor. The enum field written here is shared by every BlobStore in the process.
   */
  public BlobStore(Application app, LocalPreferences prefs, StrictChecker strictChecker) {
    this.application = app;
    this.prefs = prefs;
    this.strictChecker = strictChecker;
    prefixWithVersion = BLOB_DIR_PREFIX + getVersion() + ".";
    // Recompute the root dirs whenever external storage gets mounted.
    sdcardMounted = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateRootDirs();
      }
    };

    // Only mount events with a file data scheme trigger a recompute; the copy passed to
    // registerReceiver keeps that scheme.
    IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    filter.addDataScheme("file"); // These are filesystem mount actions
    app.registerReceiver(sdcardMounted, new IntentFilter(filter));
    updateRootDirs();

    BlobType.ATTACHMENT.isolated = AndroidUtil.isMagazinesFromContext(app);
  }

  /**
   * The two app flavors use distinct version numbers, so their blob directories never overlap.
   */
  private int getVersion() {
    return AndroidUtil.isMagazinesFromContext(application) ? 130 : 131;
  }

  public String getBlobstorePrefixWithVersion() {
    return prefixWithVersion;
  }

  /**
   * Gets the persistent root dir.
   */
  private File getPersistentRoot() {
    File persistentRoot = application.getFilesDir();
    if (!persistentRoot.exists()) {
      persistentRoot.mkdirs();
    }
    return persistentRoot;
  }

  /**
   * Compares the total size of the filesystem holding the internal cache with
   * LARGE_INTERNAL_CACHE_THRESHOLD.
   */
  private boolean hasLargeInternalStorage() {
    return FileUtil.getTotalBytes(application.getCacheDir()) > LARGE_INTERNAL_CACHE_THRESHOLD;
  }

  /**
   * Builds the ordered root list for deletable blobs; earlier entries are preferred both for
   * lookup and for creation. For a magazines build with a physical card mounted and small internal
   * storage, the order is external cache, internal files, internal cache; with large internal
   * storage, internal files moves to the front.
   */
  @SuppressLint("NewApi")
  private List<String> getDeletableDirs() {
    List<String> paths = Lists.newArrayList();

    // Put cache on sdcard if it is mounted, otherwise put it in
    // application's internal cache space.
    File deletableRoot = null;
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      // isExternalStorageEmulated needs API 11, hence the version check; from then on, emulated
      // external storage is not used as a deletable root.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
          || !Environment.isExternalStorageEmulated()) {
        deletableRoot = application.getExternalCacheDir();
      }
    }
    // A directory is added only if it exists or can be created, and getExternalCacheDir may return
    // null.
    if (deletableRoot != null && (deletableRoot.exists() || deletableRoot.mkdirs())) {
      paths.add(deletableRoot.getAbsolutePath());
    }

    if (CONSIDER_NONPREFERRED_STORAGE) {

	     // Only the magazines flavor keeps deletable blobs under the internal files directory,
	     // which is also the persistent root.
	     if (AndroidUtil.isMagazinesFromContext(application)) {
		       boolean largeInternalStorage = hasLargeInternalStorage();
		       // As another fallback, put it in the application's internal file dir
		       File magsDeletableRoot = application.getFilesDir();
		       if (magsDeletableRoot.exists() || magsDeletableRoot.mkdirs()) {
			         if (largeInternalStorage) {
			           // Favor this location when the device has ample internal storage.
			           paths.add(0, magsDeletableRoot.getAbsolutePath());
			         } else {
			           // Otherwise consider it after the external cache.
			           paths.add(magsDeletableRoot.getAbsolutePath());
			         }
		       }
		     }

      // Internal cache comes last when it exists or can be created.
      File internalRoot = application.getCacheDir();
      if (internalRoot.exists() || internalRoot.mkdirs()) {
        paths.add(internalRoot.getAbsolutePath());
      }
    }
    return paths;
  }

  /**
   * Persistent blobs have a single root, the internal files directory; the deletable roots come
   * from getDeletableDirs.
   */
  private void updateRootDirs() {
    persistentDirPaths = ImmutableList.of(getPersistentRoot().getAbsolutePath());
    deletableDirPaths = getDeletableDirs();
  }

  /**
   * Appends the same suffix to each root and keeps the root order.
   */
  private static List<String> concatStrings(List<String> pathDirs, String fileSystemPathDir) {
    List<String> newPaths = Lists.newArrayListWithExpectedSize(pathDirs.size());
    for (String path : pathDirs) {
      newPaths.add(path + fileSystemPathDir);
    }
    return newPaths;
  }

  /**
   * Builds the per-account suffix, plus the app when one is given: prefix blobs.131., account hash
   * H and app id A give /blobs.131.H/A, and a null app id stops after the account hash.
   */
  private String makeLocalFileSystemPath(String appId) {
    StringBuilder fileSystemPathDir = new StringBuilder("/");
    fileSystemPathDir.append(getBlobstorePrefixWithVersion());
    fileSystemPathDir.append(prefs.getAccountHash());
    if (appId != null) {
      fileSystemPathDir.append("/").append(appId);
    }
    return fileSystemPathDir.toString();
  }

  /**
   * Returns the blob's path relative to its file system: the type directory, a slash, then the
   * object id. Only the two attachment types escape the id; for example ATTACHMENT with id .a/b
   * gives att/#.a#2f#b, while other types use the id unchanged.
   */
  private String getFilename(String objectId, BlobType blobType) {
    if (blobType == BlobType.APPLICATION_ATTACHMENTS || blobType == BlobType.ATTACHMENT) {
      StringBuilder filename = new StringBuilder(blobType.dirName.length() + 1 + objectId.length());
      filename.append(blobType.dirName).append('/');
      // Escape characters that aren't safe and portable in filenames.
      if (objectId.length() == 0 || objectId.startsWith(".")) {
        // An empty id or one starting with a dot gets a leading '#', so the name is never empty
        // and never starts with a dot.
        filename.append('#');
      }
      Matcher m = BAD_CHARS.matcher(objectId);
      int last = 0;
      // The formatter writes straight into filename, so each escape lands in order between the
      // copied runs.
      Formatter formatter = new Formatter(filename, null);
      while (m.find(last)) {
        filename.append(objectId, last, m.start());
        // A space passes through unchanged, but a colon becomes #3a#.
        formatter.format("#%x#", m.group().codePointAt(0)).flush();
        last = m.end();
      }
      formatter.close();
      // Copies the tail after the last escaped character, or the whole id when nothing matched.
      filename.append(objectId, last, objectId.length());
      return filename.toString();
    } else {
      return blobType.dirName + "/" + objectId;
    }
  }

  /**
   * Adds one candidate file system path per root of the storage class chosen by deletable, in
   * preference order.
   */
  private void addPossibleFileSystems(
      List<String> inFsPaths, String appId, boolean deletable) {
    List<String> dirPaths = deletable ? deletableDirPaths : persistentDirPaths;
    String deviceSpecificPath = makeLocalFileSystemPath(appId);
    inFsPaths.addAll(concatStrings(dirPaths, deviceSpecificPath));
  }

  /**
   * Like addPossibleFileSystems but stops at the account directory, whose children are per-app
   * directories.
   */
  private void addPossibleBlobDirs(List<String> inPaths, boolean deletable) {
    List<String> roots = deletable ? deletableDirPaths : persistentDirPaths;
    String deviceSpecificPath = makeLocalFileSystemPath(null);
    inPaths.addAll(concatStrings(roots, deviceSpecificPath));
  }

  /**
   * Pairs each candidate file system with the same relative filename, keeping the root preference
   * order.
   */
  private List<IFile> getPossibleBlobFiles(String appId, BlobType blobType, String objectId) {
    List<String> fsPaths = Lists.newLinkedList();
    addPossibleFileSystems(fsPaths, appId, blobType.isDeletable);
    String filename = getFilename(objectId, blobType);
    List<IFile> outputFiles = Lists.newArrayListWithCapacity(fsPaths.size());
    for (String fsPath : fsPaths) {
      outputFiles.add(new IFile(fsPath, filename, blobType.isolated));
    }
    return outputFiles;
  }

  /**
   * True only when some persistent root and some deletable root each have more free bytes than
   * asked for; each amount is checked on its own, not summed.
   */
  public boolean hasCapacity(BlobstoreCapacity capacity) {
    return canStore(capacity.persistentByteCount, false) && canStore(capacity.cacheByteCount, true);
  }

  /**
   * Checks the free space of the root directories themselves, which must be strictly greater than
   * roomNeeded; an empty root list gives false.
   */
  private boolean canStore(long roomNeeded, boolean deletable) {
    List<String> paths = deletable ? deletableDirPaths : persistentDirPaths;

    for (String fsPath : paths) {
      if (FileUtil.getFreeBytes(new File(fsPath)) > roomNeeded) {
        return true;
      }
    }
    return false;
  }

  /**
   * The first candidate that already exists wins, even on a less preferred root, so storeStream
   * writes over that copy. Only when none exists and forCreating is set does it pick the first
   * candidate with more than FILE_SYSTEM_HEADROOM free; 150 MB free on the external cache passes
   * before the internal cache is tried. Otherwise it returns null.
   */
  private IFile getBlobFile(String appId, BlobType blobType, String objectId,
      boolean forCreating) {
    checkNotNull(appId);
    checkNotNull(objectId);
    checkNotNull(blobType);
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);

    IFile result = null;
    List<IFile> possibleFiles = getPossibleBlobFiles(appId, blobType, objectId);
    // Return the first instance that exists.
    for (IFile file : possibleFiles) {
      if (file.exists()) {
        result = file;
        break;
      }
    }
    if (result == null && forCreating) {
      // Pick the first location that currently has enough free space.
      for (IFile file : possibleFiles) {
        if (FileUtil.getFreeBytes(new File(file.fileSystemPath)) > FILE_SYSTEM_HEADROOM) {
          result = file;
          break;
        }
      }
    }
    strictChecker.finish();
    return result;
  }

  /**
   * Drops in-memory entries that a changed post or design blob would make stale; the switch has no
   * case for the other types, so nothing is cleared for them.
   */
  private void clearCache(BlobType blobType, String appId, String postId) {
    switch (blobType) {
    case APP_DESIGN:
      ApplicationDesignCache.getSingleton().clear(appId);
      break;
    case POST_RESULT:
    case SAVED_POST_RESULT:
      // Just clear the cached summary and result for this post.
      PostSummaryCache.getSingleton().clear(appId, postId);
      PostResultCache.getSingleton().clear(appId, postId);
      break;
    }
  }

  /**
   * App-wide variant, used when all blobs of one type are removed.
   */
  private void clearCache(BlobType blobType, String appId) {
    switch (blobType) {
    case APP_DESIGN:
      ApplicationDesignCache.getSingleton().clear(appId);
      break;
    case POST_RESULT:
    case SAVED_POST_RESULT:
      PostSummaryCache.getSingleton().clearApp(appId);
      PostResultCache.getSingleton().clearApp(appId);
      break;
    }
  }

  /**
   * Clears every cache for the app whatever the type, for removing all of its files.
   */
  private void clearCache(String appId) {
    ApplicationDesignCache.getSingleton().clear(appId);
    PostSummaryCache.getSingleton().clearApp(appId);
    PostResultCache.getSingleton().clearApp(appId);
  }

  /**
   * Without an app id, the id is taken from the APPLICATION part of the object id. Supplied bytes
   * take precedence over serializing the proto, and the IFile written is not returned.
   */
  public <T extends MessageLite> void store(String nullableAppId, String objectId, BlobType blobType,
      T optProto, byte[] optProtoBytes) throws IOException {
    checkNotNull(objectId);
    checkState(optProtoBytes != null || optProto != null,
        "A proto or proto bytes are required");
    String appId = nullableAppId == null
        ? ObjectId.findIdOfType(objectId, DotsShared.ObjectIdProto.Type.APPLICATION) : nullableAppId;
    byte[] bytes = (optProtoBytes != null)
        ? optProtoBytes
        : optProto.toByteArray();
    store(appId, objectId, blobType, bytes);
  }

  public IFile store(String appId, String objectId, BlobType blobType, byte[] bytes)
      throws IOException {
    return storeStream(appId, objectId, blobType, new ByteArrayInputStream(bytes));
  }

  /**
   * Throws NoSpaceLeftException when no root has headroom or when the write fails for lack of
   * space. Caches are cleared only after a successful write.
   */
  public IFile storeStream(String appId, String objectId, BlobType blobType,
      InputStream inputStream) throws IOException {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_WRITE);
    checkNotNull(appId);
    checkNotNull(objectId);
    checkNotNull(inputStream);

    IFile outputFile = getBlobFile(appId, blobType, objectId, true);
    if (outputFile == null) {
      throw new NoSpaceLeftException("No filesystem headroom.");
    }
    try {
      outputFile.writeStream(inputStream);
    } catch (IOException e) {
      // Out-of-space failures are reported as NoSpaceLeftException.
      if (NoSpaceLeftException.detect(e)) {
        throw NoSpaceLeftException.create(e);
      }
      LOGD.e(e, "Error saving stream to file: %s", outputFile);
      // Throw again so the caller can deal with it.
      throw e;
    }
    clearCache(blobType, appId, objectId);
    strictChecker.finish();
    return outputFile;
  }

  /**
   * Fills builder from the blob and reports success; a missing or zero-length file returns false
   * without touching builder.
   */
  public boolean readBuilder(String nullableAppId, String objectId, BlobType blobType,
      MessageLite.Builder builder) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    checkNotNull(objectId);
    String appId = nullableAppId == null
        ? ObjectId.findIdOfType(objectId, DotsShared.ObjectIdProto.Type.APPLICATION) : nullableAppId;
    checkNotNull(appId);

    IFile inputFile = getBlobFile(appId, blobType, objectId, false);
    if (inputFile == null || inputFile.length() == 0) {
      strictChecker.finish();
      return false;
    }

    InputStream inputStream = null;
    try {
      inputStream = inputFile.makeInputStream();
      // Clearing first keeps fields from an earlier use of the builder out of this result.
      builder.clear();
      builder.mergeFrom(inputStream);
      return true;
    } catch (IOException e) {
      // A read or parse error returns false, and builder may hold a partial merge.
      LOGD.e(e, "Error reading proto from file: %s", inputFile);
      return false;
    } finally {
      Closeables.closeQuietly(inputStream);
      strictChecker.finish();
    }
  }

  /**
   * buildPartial doesn't throw on missing required fields; the cast is unchecked, so the caller's
   * builder must produce T. Returns null when readBuilder fails.
   */
  @SuppressWarnings("unchecked")
  public <T extends MessageLite> T read(String nullableAppId, String objectId, BlobType blobType,
      MessageLite.Builder builder) {
    return readBuilder(nullableAppId, objectId, blobType, builder)
        ? (T) builder.buildPartial()
        : null;
  }

  /**
   * Reads the entire blob into a byte array.
   */
  public byte[] read(String appId, String objectId, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    checkNotNull(appId);
    checkNotNull(objectId);

    IFile inputFile = getBlobFile(appId, blobType, objectId, false);
    // Missing, zero-length and unreadable blobs all yield null, so callers can't tell them apart.
    if (inputFile == null || inputFile.length() == 0) {
      strictChecker.finish();
      return null;
    }

    InputStream inputStream = null;
    try {
      inputStream = inputFile.makeInputStream();
      return ByteStreams.toByteArray(inputStream);
    } catch (IOException e) {
      LOGD.e(e, "Error reading proto from file: %s", inputFile);
      return null;
    } finally {
      Closeables.closeQuietly(inputStream);
      strictChecker.finish();
    }
  }

  /**
   * Returns a descriptor only for an existing, non-empty blob, and null otherwise.
   */
  public AssetFileDescriptor open(String appId, String objectId, BlobType blobType)
      throws FileNotFoundException {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    checkNotNull(appId);
    checkNotNull(objectId);
    AssetFileDescriptor afd = null;
    IFile inputFile = getBlobFile(appId, blobType, objectId, false);
    if (inputFile != null && inputFile.length() > 0) {
      try {
        afd = inputFile.makeAssetFileDescriptor();
      } finally {
        strictChecker.finish();
      }
    }
    return afd;
  }

  /**
   * Deletes only the first existing copy in root order, and clears caches only when a file was
   * actually deleted.
   */
  public boolean delete(String nullableAppId, String objectId, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_WRITE);
    String appId = nullableAppId == null
        ? ObjectId.findIdOfType(objectId, DotsShared.ObjectIdProto.Type.APPLICATION) : nullableAppId;
    checkNotNull(appId);

    boolean result = false;
    IFile inputFile = getBlobFile(appId, blobType, objectId, false);
    if (inputFile != null && inputFile.delete()) {
      result = true;
    }
    if (result) {
      clearCache(blobType, appId, objectId);
    }
    strictChecker.finish();
    return result;
  }

  /** Commits all filesystems that might contain appId files. */
  public void commit(String appId) throws IOException {
    checkNotNull(appId);
    // Covers deletable roots, then persistent ones; paths where getInstance returns null are
    // skipped, and each instance obtained is freed even if commit throws.
    List<String> fsPaths = Lists.newLinkedList();
    addPossibleFileSystems(fsPaths, appId, true);
    addPossibleFileSystems(fsPaths, appId, false);
    for (String fsPath : fsPaths) {
      IFileSystem iFileSystem = IFileSystem.getInstance(fsPath, false);
      if (iFileSystem != null) {
        try {
          iFileSystem.commit();
        } finally {
          IFileSystem.freeInstance(iFileSystem);
        }
      }
    }
  }

  /**
   * Collects the filenames in the type's directory from every candidate file system; the lists are
   * concatenated without removing duplicates, so a blob on two roots is listed twice.
   */
  public List<String> getBlobIds(String nullableAppId, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    checkNotNull(nullableAppId);
    checkNotNull(blobType);
    List<String> blobIds = Lists.newArrayList();
    try {
      List<String> possibleFsPaths = Lists.newLinkedList();
      String appId = nullableAppId;
      addPossibleFileSystems(possibleFsPaths, appId, blobType.isDeletable);
      for (String fsPath : possibleFsPaths) {
        IFileSystem iFileSystem = IFileSystem.getInstance(fsPath, false);
        if (iFileSystem != null) {
          try {
            blobIds.addAll(Arrays.asList(
                iFileSystem.listFilenames(blobType.dirName, blobType.isolated)));
          } finally {
            IFileSystem.freeInstance(iFileSystem);
          }
        }
      }
    } finally {
      strictChecker.finish();
    }
    return blobIds;
  }

  /**
   * Only checks that the file exists, so a zero-length blob counts as present here even though
   * read returns null for it.
   */
  public boolean contains(String nullableAppId, String objectId, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    checkNotNull(nullableAppId);
    checkNotNull(objectId);
    try {
      IFile inputFile = getBlobFile(nullableAppId, blobType, objectId, false);
      return inputFile != null;
    } finally {
      strictChecker.finish();
    }
  }

  /**
   * With forCreation it may return a new location, or null when no root has headroom.
   */
  public IFile getFile(String appId, String objectId, BlobType blobType, boolean forCreation) {
    checkNotNull(appId);
    checkNotNull(objectId);
    return getBlobFile(appId, blobType, objectId, forCreation);
  }

  /**
   * When run, removes every file system of the app in both storage classes.
   */
  public SyncNode getDeleteAppFilesSyncNode(String appId) {
    return new DeleteAppFilesSyncNode(this, appId);
  }

  /**
   * When run, removes only the app's blobs of one type.
   */
  public SyncNode getDeleteAppFilesSyncNode(String appId, BlobType blobType) {
    return new DeleteBlobsForAppSyncNode(this, appId, blobType);
  }

  /**
   * Lists the entry names under the account directory on persistent roots, then on deletable
   * roots, leaving out excluded ids. An app with directories on several roots appears once per
   * root, and entries are not checked to be directories.
   */
  public Collection<String> getAppIds(Collection<String> excludedAppIdCollection) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Set<String> excludedAppIds = Sets.newHashSet(excludedAppIdCollection);
    Collection<String> result = Lists.newArrayList();
    List<String> potentialRootDirs = Lists.newLinkedList();
    addPossibleBlobDirs(potentialRootDirs, false);
    addPossibleBlobDirs(potentialRootDirs, true);
    try {
      for (String potentialRootDirStr : potentialRootDirs) {
        File potentialRootDir = new File(potentialRootDirStr);
        File[] files = potentialRootDir.listFiles();
        if (files != null) {
          for (File file : files) {
            String filename = file.getName();
            if (!excludedAppIds.contains(filename)) {
              result.add(filename);
            }
          }
        }
      }
    } finally {
      strictChecker.finish();
    }
    return result;
  }

  /**
   * Clears the app's caches for the type, then deletes every file in the type's directory on each
   * candidate file system and commits it. A commit failure is only logged, and the next file
   * system is still processed.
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

    @Override
    protected SyncNode syncSelf() throws SyncException {
      blobStore.clearCache(blobType, appId);
      List<String> fsPaths = Lists.newLinkedList();
      blobStore.addPossibleFileSystems(fsPaths, appId, blobType.isDeletable);
      for (String fsPath : fsPaths) {
        IFileSystem iFileSystem = IFileSystem.getInstance(fsPath, false);
        if (iFileSystem != null) {
          String typeDir = blobType.dirName;
          boolean isolated = blobType.isolated;
          String[] subfiles = iFileSystem.listFilenames(typeDir, isolated);
          for (String subfile : subfiles) {
            iFileSystem.deleteFile(blobType.dirName + "/" + subfile, isolated);
          }
          try {
            iFileSystem.commit();
          } catch (IOException e) {
            logd().w("Error deleting blobs for appId %s, blobType: %s", appId, blobType);
          } finally {
            IFileSystem.freeInstance(iFileSystem);
          }
        }
      }
      return super.syncSelf();
    }
  }

  /**
   * Clears all of the app's caches and adds one DeleteFileSystemNode child per candidate file
   * system, deletable roots first.
   */
  private static class DeleteAppFilesSyncNode extends BaseSyncNode {

    private final String appId;
    private final BlobStore blobStore;

    public DeleteAppFilesSyncNode(BlobStore blobStore, String appId) {
      this.appId = appId;
      this.blobStore = blobStore;
    }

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
   * Deletes the whole file system at path; an IOException is only logged, not thrown.
   */
  private static class DeleteFileSystemNode extends BaseSyncNode {

    private final String path;

    public DeleteFileSystemNode(String path) {
      this.path = path;
    }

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

  /**
   * Each type gives its subdirectory, whether its files are isolated within the file system, and
   * whether it lives on deletable roots. The constructor takes isolated before isDeletable, the
   * opposite of the field order.
   */
  public enum BlobType {

    APP_DESIGN("ad", true, false),

    /**
     * The BlobStore constructor replaces its isolated flag according to the app flavor.
     */
    ATTACHMENT("att", false, true),

    APPLICATION_ATTACHMENTS("aa", true, true),

    POST_RESULT("pr", false, false),

    SAVED_POST_RESULT("spr", true, false),

    URL_ATTACHMENT("url", true, true);

    final String dirName;
    final boolean isDeletable;
    /**
     * Not final because the BlobStore constructor rewrites it for ATTACHMENT.
     */
    boolean isolated;

    BlobType(String dirName, boolean isolated, boolean isDeletable) {
      this.dirName = dirName;
      this.isDeletable = isDeletable;
      this.isolated = isolated;
    }

    public String getDirName() {
      return dirName;
    }
  }
}
