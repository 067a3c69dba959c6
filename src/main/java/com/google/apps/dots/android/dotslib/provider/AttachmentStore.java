/*
 * Finds, stores and deletes attachment blobs in BlobStore, and downloads missing ones through
 * DotsClient. Each id is classified first. A url id goes under the fixed app id URL_APP_ID, keyed
 * by the url's hash code, with blob type URL_ATTACHMENT. A plain id is its own key, takes its app
 * id from the caller or from the id's APPLICATION object id, and is kept under ATTACHMENT or
 * APPLICATION_ATTACHMENTS. Lookups check only the blob types that fit the id and wrap a hit in a
 * TransformAttachment carrying the requested or default transform. A download is written through
 * storeAttachment, so later lookups find it locally.
 */
package com.google.apps.dots.android.dotslib.provider;

import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.io.InputStream;

public class AttachmentStore {

  /**
   * Shared app id under which every url attachment is stored, whatever app asked for it.
   */
  public static final String URL_APP_ID = "urlattachment";

  private static final Logd LOGD = Logd.get(AttachmentStore.class);

  /**
   * Read once from androidUtil in the constructor and used whenever a caller passes no transform.
   */
  private final Transform defaultTransform;
  private final AndroidUtil androidUtil;
  private final BlobStore blobStore;
  private final DotsClient dotsClient;
  private final DotsConnectivityManager connectivityManager;

  public AttachmentStore(AndroidUtil androidUtil, BlobStore blobStore, DotsClient dotsClient,
      DotsConnectivityManager connectivityManager) {
    this.androidUtil = androidUtil;
    defaultTransform = androidUtil.getDefaultTransform();
    this.blobStore = blobStore;
    this.dotsClient = dotsClient;
    this.connectivityManager = connectivityManager;
  }

  private static String getStoreAttachmentId(String url) {
    // The key is url.hashCode() as decimal text and nothing else, e.g. a url hashing to -12345 is
    // stored as "-12345".
    return Integer.toString(url.hashCode());
  }

  /**
   * Returns null when no app id can be found, or when nothing is stored and fetch is false, the
   * device is offline, the download fails or it yields no stream.
   */
  public TransformAttachment getAttachment(String appId, String attachmentId, Transform transform,
      boolean fetch) {
    if (transform == null) {
      transform = defaultTransform;
    }
    boolean isUrl = DotsStore.isUrl(attachmentId);
    String storeAttachmentId;
    if (isUrl) {
      appId = URL_APP_ID;
      storeAttachmentId = getStoreAttachmentId(attachmentId);
    } else {
      storeAttachmentId = attachmentId;
      // A caller-supplied appId is kept as it is; only a null one is derived from the id.
      appId = makeAppIdIfNeeded(appId, attachmentId);
    }
    if (appId == null) {
      // Without an app id there is no place to look, so this returns before any lookup or
      // download.
      return null;
    }

    IFile file;
    if (!isUrl) {
      file = blobStore.getFile(appId, storeAttachmentId, BlobStore.BlobType.ATTACHMENT, false);
      if (file != null) {
        return new TransformAttachment(androidUtil, file, transform);
      }
    }
    if (!isUrl) {
      file = blobStore.getFile(appId, storeAttachmentId, BlobStore.BlobType.APPLICATION_ATTACHMENTS, false);
      if (file != null) {
        return new TransformAttachment(androidUtil, file, transform);
      }
    }
    if (isUrl) {
      file = blobStore.getFile(appId, storeAttachmentId, BlobStore.BlobType.URL_ATTACHMENT, false);
      if (file != null) {
        return new TransformAttachment(androidUtil, file, transform);
      }
    }
    if (fetch) {
      if (!connectivityManager.isConnected()) {
        LOGD.i("Did not attempt to download attachment because we're offline");
      } else {
        InputStream attachmentStream = null;
        try {
          // The download uses the preferred transform for this id; the requested transform applies
          // only to the returned wrapper.
          Transform transformForFetch = AttachmentUtil.getPreferredTransform(attachmentId, true);
          attachmentStream = dotsClient.getAttachment(attachmentId, transformForFetch);
          if (attachmentStream != null) {
            // The already resolved appId is passed on, and storeAttachment picks the blob type
            // again from the id.
            return storeAttachment(attachmentStream, appId, attachmentId, transform);
          }
        } catch (IOException e) {
          LOGD.w("Failed to download attachment: %s", e.getMessage());
        } finally {
          // The stream is closed whether it was stored, failed or was null.
          Closeables.closeQuietly(attachmentStream);
        }
      }
    }
    return null;
  }

  public boolean hasAttachment(String appId, String attachmentId) {
    // Unlike getAttachment, a null id is rejected at once with NullPointerException.
    Preconditions.checkNotNull(attachmentId);
    boolean isUrl = DotsStore.isUrl(attachmentId);
    String storeAttachmentId;
    if (isUrl) {
      appId = URL_APP_ID;
      storeAttachmentId = getStoreAttachmentId(attachmentId);
    } else {
      storeAttachmentId = attachmentId;
      appId = makeAppIdIfNeeded(appId, attachmentId);
    }

    // True when any blob type fitting the id holds it. It uses the same classification as
    // getAttachment and never downloads.
    return appId != null &&
             ((!isUrl && blobStore.contains(appId, storeAttachmentId, BlobStore.BlobType.ATTACHMENT)) ||
             (!isUrl && blobStore.contains(appId, storeAttachmentId,
                                           BlobStore.BlobType.APPLICATION_ATTACHMENTS)) ||
             (isUrl && blobStore.contains(appId, storeAttachmentId, BlobStore.BlobType.URL_ATTACHMENT)));
  }

  public TransformAttachment storeAttachment(InputStream in, String appId, String attachmentId,
      Transform transform) throws IOException {
    BlobStore.BlobType blobType;
    String storeAttachmentId;
    if (DotsStore.isUrl(attachmentId)) {
      appId = URL_APP_ID;
      storeAttachmentId = getStoreAttachmentId(attachmentId);
      blobType = BlobStore.BlobType.URL_ATTACHMENT;
    } else {
      storeAttachmentId = attachmentId;
      // The parsed object id supplies both the fallback app id and the choice between application
      // and ordinary attachments.
      DotsShared.ObjectIdProto attachmentObjectId = AttachmentUtil.getObjectIdProto(attachmentId);
      appId = makeAppIdIfNeeded(appId, attachmentObjectId);
      boolean isApplicationAttachment = AttachmentUtil.isApplicationAttachment(attachmentObjectId);
      blobType = isApplicationAttachment ? BlobStore.BlobType.APPLICATION_ATTACHMENTS
          : BlobStore.BlobType.ATTACHMENT;
    }
    // Throws NullPointerException before anything is written when no app id could be found.
    Preconditions.checkNotNull(appId);
    // The stored stream is wrapped with the caller's transform, so the caller can read the local
    // copy straight away.
    IFile file = blobStore.storeStream(appId, storeAttachmentId, blobType, in);
    return new TransformAttachment(androidUtil, file, transform);
  }

  public boolean deleteAttachment(String appId, String attachmentId) {
    boolean isUrl = DotsStore.isUrl(attachmentId);
    // Stops at the first blob type whose delete succeeds. appId is passed through as given for
    // non-url ids; url ids use URL_APP_ID.
    return (!isUrl && blobStore.delete(appId, attachmentId, BlobStore.BlobType.ATTACHMENT)) ||
           (!isUrl && blobStore.delete(appId, attachmentId,
                BlobStore.BlobType.APPLICATION_ATTACHMENTS)) ||
           (isUrl && blobStore.delete(URL_APP_ID, getStoreAttachmentId(attachmentId),
                BlobStore.BlobType.URL_ATTACHMENT));
  }

  public Transform getDefaultTransform() {
    return defaultTransform;
  }

  /**
   * For string ids, a null appId falls back to the id's object id of type APPLICATION; if that
   * also fails, an error is logged and null is returned.
   */
  public static String makeAppIdIfNeeded(String appId, String attachmentId) {
    if (appId == null) {
      appId = AttachmentUtil.getAttachmentObjectId(attachmentId, DotsShared.ObjectIdProto.Type.APPLICATION);
    }
    if (appId == null) {
      LOGD.e("Failed to get appId for attachmentId: %s", attachmentId);
    }
    return appId;
  }

  /**
   * Same fallback as the public overload, but it works from an already parsed proto, which
   * storeAttachment also needs for the blob type.
   */
  private static String makeAppIdIfNeeded(String appId, DotsShared.ObjectIdProto attachmentObjectId) {
    if (appId == null) {
      appId = ObjectId.findIdOfType(attachmentObjectId, DotsShared.ObjectIdProto.Type.APPLICATION);
    }
    if (appId == null) {
      LOGD.e("Failed to get appId");
    }
    return appId;
  }
}
