/*
 * Reads the attachment id, and for transform uris an image transform, from the uri path, then asks
 * the shared AttachmentStore for it without fetching. A stored hit becomes a descriptor at once. A
 * miss hands a fetching lookup to AssetFileDescriptorHelper, which on Honeycomb and later runs it
 * on a pipe writer thread. That lookup falls back to a not-found PNG kept in the cache dir unless
 * the uri carries a noplaceholder parameter. An invalid id, a thrown error or a null result ends
 * in FileNotFoundException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.store.DotsStoreException;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves attachment files for uri matches ATTACHMENT and ATTACHMENT_TRANSFORM. Stored content is
 * returned directly; anything else is fetched behind a pipe, off the calling thread.
 */
public class AttachmentProvidelet extends AbstractProvidelet {
  private static final Logd LOGD = Logd.get(AttachmentProvidelet.class);
  /**
   * Name of the file in the app cache dir where the not-found image is written once and then
   * reused.
   */
  private static final String NOT_FOUND_FILENAME = "attachment_not_found.png";

  private final Context context;

  public AttachmentProvidelet(Context context) {
    // Keeps the application context, which outlives the caller's context, for the cache dir and
    // the resources.
    this.context = context.getApplicationContext();
  }

  /**
   * Every uri gets the same generic binary type.
   */
  public String getContentType(Uri uri) {
    return "application/octet-stream";
  }

  @Override
  public AssetFileDescriptor openAssetFile(int uriMatch, final Uri uri, String mode,
      ContentProvider contentProvider)
          throws FileNotFoundException {
    String attachmentId = null;
    Transform transformEnum = null;
    AssetFileDescriptor afd = null;

    // Any other match leaves attachmentId null, and that null value goes on to the validity check.
    switch (uriMatch) {
      case DotsContract.ATTACHMENT_TRANSFORM:
        List<String> segments = uri.getPathSegments();
        // For ATTACHMENT_TRANSFORM, the last two path segments are the id and the transform. For
        // example, segments [..., "abc", "xyz"] give id "abc" and transform "xyz".
        attachmentId = segments.get(segments.size() - 2);
        String transform = segments.get(segments.size() - 1);
        try {
          // If parsing fails, transformEnum stays null and AttachmentStore.getAttachment then uses
          // its default transform.
          transformEnum = Transform.parse(transform);
        } catch (DotsStoreException e) {
          LOGD.w("Failed to parse transform: " + transform);
        }
        break;
      case DotsContract.ATTACHMENT:
        attachmentId = uri.getLastPathSegment();
        break;
    }

    // An invalid id skips the store entirely and reaches the FileNotFoundException at the end.
    boolean validId = AttachmentUtil.isValidAttachmentIdOrUrl(attachmentId);
    if (!validId) {
      LOGD.w("Detected invalid attachmentId: %s", attachmentId);
    } else {
      final AttachmentStore attachmentStore = DotsDepend.attachmentStore();
      try {
        // Check to see if we have the content already.
        TransformAttachment attachment = attachmentStore.getAttachment(null, attachmentId,
            transformEnum, false);
        if (attachment != null) {
          afd = attachment.makeAssetFileDescriptor();
        } else {
          // Start downloading the content and give placeholder or failure content if necessary.
          final String finalAttachmentId = attachmentId;
          // The id and transform are copied into final locals so the anonymous provider below can
          // capture them.
          final Transform finalTransform = transformEnum;
          // On Honeycomb and later this returns the read end of a pipe at once, so afd is non-null
          // even if the later fetch fails; the reader then just gets no data.
          afd = AssetFileDescriptorHelper.getNonBlockingAssetFileDescriptor(uri, contentProvider,
              new AssetFileDescriptorHelper.AssetFileDescriptorProvider() {
            @Override
            public AssetFileDescriptor get() throws FileNotFoundException {
              AssetFileDescriptor afd = null;
              // Passing true lets the store download the attachment when the device is connected.
              TransformAttachment attachment = attachmentStore.getAttachment(
                  null, finalAttachmentId, finalTransform, true);
              if (attachment != null) {
                afd = attachment.makeAssetFileDescriptor();
              } else {
                // Only the presence of the parameter counts, not its value; with it present and no
                // attachment found, the provider returns null.
                boolean noplaceholder = UriUtil.getQueryParameterNames(uri).contains(
                    "noplaceholder");
                if (!noplaceholder) {
                  afd = getNotFoundImageAssetDescriptor();
                }
              }
              return afd;
            }
          });
        }
      } catch (Throwable t) {
        // Any throwable, errors included, is logged rather than rethrown, and the null check below
        // then decides the result.
        LOGD.w(t, "Unexpected exception while trying to retrieve attachment %s", attachmentId);
      }
    }
    if (afd == null) {
      throw new FileNotFoundException(uri.toString());
    }
    return afd;
  }

  public String getNotFoundImagePath() {
    File notFoundFile = new File(context.getCacheDir(), NOT_FOUND_FILENAME);
    // The image is decoded and written only when the file is missing, e.g. after the cache dir has
    // been cleared.
    if (!notFoundFile.exists()) {
      Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_not_found);
      try {
        // Bitmap.compress ignores the quality value of 75 for PNG, which is lossless.
        FileUtil.writeBitmap(LOGD.getTag(), "bitmap", notFoundFile, bitmap, Bitmap.CompressFormat.PNG, 75);
      } catch (IOException e) {
        LOGD.w(e, "Error writing not found bitmap");
        // A null path tells getNotFoundImageAssetDescriptor that there is no placeholder to serve.
        return null;
      }
    }
    return notFoundFile.getAbsolutePath();
  }

  public AssetFileDescriptor getNotFoundImageAssetDescriptor() {
    String notFoundFilePath = getNotFoundImagePath();
    if (notFoundFilePath == null) {
      return null;
    }
    try {
      ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(notFoundFilePath),
          ParcelFileDescriptor.MODE_READ_ONLY);
      // A length of -1 (AssetFileDescriptor.UNKNOWN_LENGTH) with offset 0 covers the whole file.
      return new AssetFileDescriptor(pfd, 0, -1);
    } catch (FileNotFoundException e) {
      return null;
    }
  }
}
