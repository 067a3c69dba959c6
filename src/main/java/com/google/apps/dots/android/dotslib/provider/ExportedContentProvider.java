/*
 * Serves attachment images, blobs, edition queries and post queries to other apps through a
 * read-only ContentProvider. onCreate builds the providelets from DotsDepend and registers the URI
 * patterns, and query and openAssetFile route each matched code either to a providelet or to the
 * local limited-attachment path. All write-style calls throw UnsupportedOperationException.
 * Limited attachments are rendered at most 600x600, written as PNG into a cache subdirectory and
 * handed out as read-only descriptors. A Timer task later deletes each such file once five minutes
 * pass without it being requested again. Request threads and the Timer thread share the timestamp
 * map and synchronize on it.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.store.DotsStoreException;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides content to non-Dots apps that access its URIs.
 */
public abstract class ExportedContentProvider extends ContentProvider {

  /**
   * Upper bounds for limited attachment images: capTransformAt shrinks larger requests to these
   * and uses them whole when no size is given.
   */
  private final static int MAXIMUM_WIDTH = 600;
  private final static int MAXIMUM_HEIGHT = 600;
  private final static String EXPORTED_CONTENT_TMPDIR = "exported_content_tmpdir";
  private final static int TEMP_FILE_DELETION_DELAY = 300000; // milliseconds (5 mins)
  private static final Logd LOGD = Logd.get(ExportedContentProvider.class);
  private UriMatcher uriMatcher;

  /**
   * Built once by setUpTempFileDeletionRunnable; every scheduled TimerTask delegates to it,
   * because a single TimerTask instance cannot be scheduled twice.
   */
  private Runnable tempFileDeletionRunnable;
  private Timer tempFileDeleter;
  /**
   * Maps each generated temp image file to the time it was last served; openLimitedAttachmentFile
   * schedules a deletion task only when this map is empty.
   */
  private Map<File, Long> tempFileLastRequestedTimestamp;
  private File tmpDir;
  private AttachmentProvidelet attachmentsProvidelet;
  private BlobProvidelet blobProvidelet;
  private EditionProvidelet editionProvidelet;
  private PostProvidelet postProvidelet;

  /**
   * Subclasses set up DotsDepend here before the providelets are created.
   */
  protected abstract void setupDependencies(Context context);

  @Override
  public boolean onCreate() {
    Context context = getContext();
    // Must run before the providelets below are built, since they read the blob store and database
    // provider from DotsDepend.
    setupDependencies(context);

    attachmentsProvidelet = new AttachmentProvidelet(context);
    blobProvidelet = new BlobProvidelet(DotsDepend.blobStore());
    editionProvidelet = new EditionProvidelet(context, DotsDepend.databaseProvider());
    postProvidelet = new PostProvidelet(context, DotsDepend.databaseProvider());
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    final String authority = DotsContentUris.exportedContentAuthority();
    // Paths under attachment/ go through openLimitedAttachmentFile with size capping, while att/
    // paths go to AttachmentProvidelet without that cap.
    uriMatcher.addURI(authority, "attachment/", DotsContract.LIMITED_ATTACHMENT);
    uriMatcher.addURI(authority, "attachment/*", DotsContract.LIMITED_ATTACHMENT);
    uriMatcher.addURI(authority, "attachment/*/*", DotsContract.LIMITED_ATTACHMENT_TRANSFORM);
    uriMatcher.addURI(authority, "att/", DotsContract.ATTACHMENT);
    uriMatcher.addURI(authority, "att/*", DotsContract.ATTACHMENT);
    uriMatcher.addURI(authority, "att/*/*", DotsContract.ATTACHMENT_TRANSFORM);
    uriMatcher.addURI(authority, "blob_ids/*/*", DotsContract.BLOB_IDS);
    uriMatcher.addURI(authority, "blob/*/*/*", DotsContract.BLOB);
    uriMatcher.addURI(authority, "posts", DotsContract.ALL_POSTS);
    uriMatcher.addURI(authority, "edition", DotsContract.ALL_EDITIONS);

    tmpDir = new File(context.getCacheDir(), EXPORTED_CONTENT_TMPDIR);
    // Leftover files from an earlier process are removed here because the timestamp map starts
    // empty and would never schedule them; subdirectories are left alone.
    if (tmpDir.exists()) {
      File[] filesToDelete = tmpDir.listFiles();
      if (filesToDelete != null) {
        for (File tmpFile : filesToDelete) {
          if (tmpFile.isFile()) {
            tmpFile.delete();
          }
        }
      }
    } else {
      tmpDir.mkdirs();
    }

    tempFileDeleter = new Timer();
    tempFileLastRequestedTimestamp = Maps.newHashMap();
    setUpTempFileDeletionRunnable();

    return true;
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    throw newUnsupportedOperationException("call");
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw newUnsupportedOperationException("insert");
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    throw newUnsupportedOperationException("bulkInsert");
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw newUnsupportedOperationException("delete");
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw newUnsupportedOperationException("update");
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public String getType(Uri uri) {
    throw newUnsupportedOperationException("getType");
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // getMatch already throws for unregistered URIs; registered codes that are not query types,
    // such as BLOB or ATTACHMENT, reach the default case and throw as well.
    int match = getMatch(uri);
    Cursor result;
    switch (match) {
      case DotsContract.ALL_EDITIONS:
        result = editionProvidelet.query(match, uri, projection, selection, selectionArgs,
            sortOrder);
        break;
      case DotsContract.ALL_POSTS:
        result = postProvidelet.query(match, uri, projection, selection, selectionArgs, sortOrder);
        break;
      case DotsContract.BLOB_IDS:
        result = blobProvidelet.query(match, uri, projection, selection, selectionArgs, sortOrder);
        break;
      default:
        throw newIllegalArgumentException(uri);
    }
    return result;
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    int match = getMatch(uri);
    AssetFileDescriptor result;
    switch (match) {
      case DotsContract.ATTACHMENT:
      case DotsContract.ATTACHMENT_TRANSFORM:
        result = attachmentsProvidelet.openAssetFile(match, uri, mode, this);
        break;
      case DotsContract.BLOB:
        result = blobProvidelet.openAssetFile(match, uri, mode, this);
        break;
      case DotsContract.LIMITED_ATTACHMENT:
      case DotsContract.LIMITED_ATTACHMENT_TRANSFORM:
        result = openLimitedAttachmentFile(match, uri, mode);
        break;
      default:
        throw newIllegalArgumentException(uri);
    }
    return result;
  }

  private static UnsupportedOperationException newUnsupportedOperationException(String method) {
    return new UnsupportedOperationException(method + "() is not supported");
  }

  private static IllegalArgumentException newIllegalArgumentException(Uri uri) {
    return new IllegalArgumentException("Unsupported uri: " + uri);
  }

  /**
   * Opens an AssetFileDescriptor for a limited attachment.
   */
  private AssetFileDescriptor openLimitedAttachmentFile(int match, Uri uri, String mode)
      throws FileNotFoundException {
    String attachmentId = null;
    Transform imageSize = null;
    String tmpImagePath = null;
    switch (match) {
      case DotsContract.LIMITED_ATTACHMENT:
        attachmentId = uri.getLastPathSegment();
        break;
      case DotsContract.LIMITED_ATTACHMENT_TRANSFORM:
        List<String> paths = uri.getPathSegments();
        // Path ( /package name/attachment/attachment id/dimensions )
        attachmentId = paths.get(paths.size() - 2);
        String dimensions = paths.get(paths.size() - 1);
        try {
          // A dimensions segment that fails to parse leaves imageSize null, so the cap below falls
          // back to 600x600.
          imageSize = Transform.parse(dimensions);
        } catch (DotsStoreException de) {
          LOGD.w("Failed to parse transform: %s", dimensions);
        }
        break;
    }

    // Overrides imageSize with dimension parameters included in the request
    Transform paramDimension = parseDimensionParameters(uri);
    if (paramDimension != null) {
      imageSize = paramDimension;
    }

    // A zero side, for example from w=0, survives the cap and is rejected just below.
    imageSize = capTransformAt(imageSize, MAXIMUM_WIDTH, MAXIMUM_HEIGHT);
    if (imageSize.getWidth() == 0 || imageSize.getHeight() == 0) {
      throw new FileNotFoundException("Requesting image of size 0: " + uri.toString());
    }

    File tmpImageFile = null;
    if (!Strings.isNullOrEmpty(attachmentId)) {
      // The file name pairs the attachment ID with the capped transform, so each size of an
      // attachment gets its own cache file and repeat requests reuse it.
      tmpImageFile = new File(tmpDir, attachmentId + "," + imageSize.toString());
      // Rejects IDs whose resolved path lands outside tmpDir, for example one containing ../
      // segments.
      if (!isInsideDirectory(tmpDir, tmpImageFile)) {
        throw new FileNotFoundException(uri.toString());
      }
      if (tmpImageFile.exists()) {
        tmpImagePath = tmpImageFile.getAbsolutePath();
      } else {
        TransformAttachment transformAttachment = null;
        try {
          // Any failure from the store, not only checked exceptions, is logged and then treated
          // the same as a missing attachment.
          transformAttachment = DotsDepend.attachmentStore().getAttachment(
              null, attachmentId, imageSize, true);
        } catch (Throwable t) {
          LOGD.w("Error getting the attachment from the attachmentStore: %s", t.getMessage());
        }
        if (transformAttachment == null) {
          LOGD.w("Unable to fetch attachment %s", attachmentId);
          // A missing attachment is served as the providelet's not-found image instead of failing,
          // and it is not tracked for deletion because tmpImageFile does not exist.
          tmpImagePath = attachmentsProvidelet.getNotFoundImagePath();
        } else {
          Bitmap bitmap = transformAttachment.getBitmap().bitmap;
          // A null bitmap leaves tmpImagePath null, which ends in the FileNotFoundException below.
          if (bitmap != null) {
            FileOutputStream fos = null;
            try {
              fos = new FileOutputStream(tmpImageFile);
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
              // The path is set only after compress returns, so an IOException while opening the
              // file serves the not-found image instead.
              tmpImagePath = tmpImageFile.getAbsolutePath();
            } catch (IOException e) {
              tmpImagePath = attachmentsProvidelet.getNotFoundImagePath();
            } finally {
              try {
                Closeables.close(fos, true);
              } catch (IOException e) {
                // Not thrown: close(fos, true) logs and swallows it.
              }
            }
          }
        }
      }
    }
    // Reached when the attachment ID is null or empty, or when the bitmap was null.
    if (tmpImagePath == null) {
      throw new FileNotFoundException(uri.toString());
    }

    LOGD.d("Temporary file saved at: %s", tmpImagePath);
    // Only generated cache files are tracked; the not-found image is never scheduled for deletion.
    if (tmpImageFile != null && tmpImageFile.exists()) {
      synchronized (tempFileLastRequestedTimestamp) {
        // The first tracked file starts the timer; later requests only refresh timestamps, and the
        // running task reschedules itself while entries remain.
        if (tempFileLastRequestedTimestamp.isEmpty()) {
          LOGD.d("Scheduling a deletion of temporary files.");
          // The extra 500 ms makes sure the file that triggered scheduling has aged past the full
          // delay when the task runs: put at t=0, the task runs at 300500, and 0 + 300000 <=
          // 300500.
          tempFileDeleter.schedule(makeTempFileDeletionTask(),
              TEMP_FILE_DELETION_DELAY + 500);
        }
        // Serving the same file again moves its timestamp forward and postpones its deletion.
        tempFileLastRequestedTimestamp.put(tmpImageFile, System.currentTimeMillis());
      }
    }
    ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(tmpImagePath),
        ParcelFileDescriptor.MODE_READ_ONLY);
    // Offset 0 with UNKNOWN_LENGTH exposes the whole file.
    return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  private static boolean isInsideDirectory(File dir, File file) {
    try {
      // Appending the separator keeps a sibling such as exported_content_tmpdir2 from passing the
      // prefix test; canonical paths resolve .. segments first, and a failure to resolve counts as
      // outside.
      String dirPath = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
    } catch (IOException e) {
      return false;
    }
  }

  private TimerTask makeTempFileDeletionTask() {
    return new TimerTask() {
      @Override
      public void run() {
        tempFileDeletionRunnable.run();
      }
    };
  }

  private void setUpTempFileDeletionRunnable() {
    tempFileDeletionRunnable = new Runnable() {
      @Override
      public void run() {
        synchronized (tempFileLastRequestedTimestamp) {
          Iterator<Map.Entry<File, Long>> i = tempFileLastRequestedTimestamp.entrySet().iterator();
          while (i.hasNext()) {
            Map.Entry<File, Long> entry = i.next();
            // Deletes only entries untouched for the full delay. Example: a file served at t=0 and
            // again at t=100000 survives the run at 300500, the task is rescheduled for 601000,
            // and then 100000 + 300000 <= 601000 removes it.
            if (entry.getValue() + TEMP_FILE_DELETION_DELAY <= System.currentTimeMillis()) {
              LOGD.d("Deleting temporary file " + entry.getKey().getName());
              if (entry.getKey().exists()) {
                entry.getKey().delete();
              }
              // The entry is dropped even when the file is already gone, so stale entries cannot
              // keep the task rescheduling.
              i.remove();
            }
          }
        }
        if (!tempFileLastRequestedTimestamp.isEmpty()) {
          LOGD.d(tempFileLastRequestedTimestamp.size() +
              " remaining temporary files. Scheduling another deletion.");
          tempFileDeleter.schedule(makeTempFileDeletionTask(), (TEMP_FILE_DELETION_DELAY + 500));
        }
      }
    };
  }

  private Transform parseDimensionParameters(Uri uri) {
    String widthString = uri.getQueryParameter("w");
    String heightString = uri.getQueryParameter("h");
    // A lone w or h is copied to the other side, so ?w=200 yields 200x200; a non-numeric value
    // returns null and the size taken from the path is kept.
    if (widthString == null && heightString != null) {
      widthString = heightString;
    } else if (widthString != null && heightString == null) {
      heightString = widthString;
    }
    int width;
    int height;
    if (widthString != null && heightString != null) {
      try {
        width = Integer.parseInt(widthString);
        height = Integer.parseInt(heightString);
        return new Transform.Builder().noCrop(true)
            .dimensions(width, height).build();
      } catch (NumberFormatException nfe) {
      }
    }
    return null;
  }

  private Transform capTransformAt(Transform imageSize, int maxWidth, int maxHeight) {
    // Null input yields the maximums; otherwise each side is the smaller of cap and request, so
    // 800x300 becomes 600x300 and sizes never grow.
    maxWidth = (imageSize != null) ? Math.min(maxWidth, imageSize.getWidth()) : maxWidth;
    maxHeight = (imageSize != null) ? Math.min(maxHeight, imageSize.getHeight()) : maxHeight;
    return new Transform.Builder().noCrop(true).dimensions(maxWidth, maxHeight).build();
  }

  private int getMatch(Uri uri) {
    int match = uriMatcher.match(uri);
    // UriMatcher.NO_MATCH is -1, so any unregistered URI throws here before reaching the switch
    // statements.
    if (match < 0) {
      throw newIllegalArgumentException(uri);
    }
    return match;
  }
}
