/*
 * Serves posts and attachments by combining local storage (DotsResolverAdapter, AttachmentStore)
 * with network calls on DotsClient. getPost answers from the local blob when it can and otherwise
 * fetches the post, stores the result locally and then reports success; upsertPost sends the post
 * and stores what the server returns. Attachment loads run as an AttachmentTask. On the disk queue
 * the task checks AttachmentStore, reports offline when it is not connected, or else schedules a
 * network-images task that calls the subclass's downloadAttachment and stores the stream.
 * DotsCallbackAdapter forwards exceptions from the client to the caller's callback.
 */
package com.google.apps.dots.android.app.store;

import android.content.Context;

import com.google.apps.dots.android.app.DotsApplication;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.http.DotsClient;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.sync.OfflineSyncException;
import com.google.apps.dots.android.app.sync.SyncProtoData;
import com.google.apps.dots.android.app.util.DotsConnectivityManager;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ProgressListener;
import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Storage API for Dots data, storing the data as protobufs for fast(er) access. Also
 * handles attachment storage.
 */
public class DotsStore {

  private static final Logd LOGD = Logd.get(DotsStore.class);
  private final AttachmentStore attachmentStore;
  private final DotsClient dotsClient;
  private final DotsConnectivityManager connectivityManager;

  public static boolean isUrl(String attachmentId) {
    return attachmentId != null && (attachmentId.startsWith("http://") || attachmentId.startsWith(
        "https://"));
  }

  public DotsStore(AttachmentStore attachmentStore, DotsClient dotsClient, DotsConnectivityManager connectivityManager) {
    this.attachmentStore = attachmentStore;
    this.dotsClient = dotsClient;
    this.connectivityManager = connectivityManager;
  }

  public Future<DotsShared.PostSummaryResults> searchPosts(String query, String appFamilyId,
      AsyncHelper optAsyncHelper, DotsCallback<DotsShared.PostSummaryResults> callback) {
    return dotsClient.asyncSearchPosts(query, appFamilyId, optAsyncHelper, callback);
  }

  public void getPost(Context context, String postId, AsyncHelper optAsyncHelper,
      final DotsCallback<DotsShared.PostResult> callback) {
    final DotsResolverAdapter adapter = new DotsResolverAdapter(context.getContentResolver());
    // The lookup passes a null app id. On a hit, the callback runs synchronously on the calling
    // thread; on a miss, it runs later from the client callback.
    final DotsShared.PostResult postResult = adapter.getPostResult(null, postId);
    if (postResult != null) {
      callback.onSuccess(postResult);
    } else {
      dotsClient.asyncGetPostSyncProtoData(postId, optAsyncHelper,
          new DotsCallbackAdapter<SyncProtoData<DotsShared.PostResult>>(callback) {
            @Override
            public void onSuccess(SyncProtoData<DotsShared.PostResult> postResult) {
              try {
                // The fetched result is written locally before the caller is told. A storage
                // IOException is reported through onException instead of onSuccess.
                adapter.upsertPostResult(postResult.proto, postResult.data);
                callback.onSuccess(postResult.proto);
              } catch (IOException e) {
                callback.onException(e);
              }
            }
          });
    }
  }

  public void upsertPost(Context context, DotsShared.Post post, AsyncHelper optAsyncHelper,
      final DotsCallback<SyncProtoData<DotsShared.PostResult>> callback) {
    final DotsResolverAdapter adapter = new DotsResolverAdapter(context.getContentResolver());
    dotsClient.asyncUpsertPost(post, optAsyncHelper,
        new DotsCallbackAdapter<SyncProtoData<DotsShared.PostResult>>(callback) {
          @Override
          public void onSuccess(SyncProtoData<DotsShared.PostResult> postResult) {
            try {
              adapter.upsertPostResult(postResult.proto, postResult.data);
              // Unlike getPost, this passes the caller the whole SyncProtoData, raw bytes
              // included, not just the proto.
              callback.onSuccess(postResult);
            } catch (IOException e) {
              callback.onException(e);
            }
          }
        });
  }

  public void upsertAttachment(String appId, String sectionId,
      InputSupplier<InputStream> inputSupplier,

      long contentLength, ProgressListener progressListener, String asFilename, AsyncHelper
      optAsyncHelper, DotsCallback<String> callback) {
    dotsClient
        .asyncUpsertAttachment(appId, sectionId, inputSupplier, contentLength, progressListener,
            asFilename,
            optAsyncHelper, callback);
  }

  public void deletePost(String postId, DotsCallback<Void> callback) {
    throw new UnsupportedOperationException("Delete post needs to be implemented");
  }

  /**
   * A null section returns an immutable empty list without touching the content resolver.
   */
  public List<DotsShared.PostSummary> getPostSummariesInSection(Context context,
      DotsShared.Section section) {
    List<DotsShared.PostSummary> summaries;
    if (section == null) {
      summaries = Collections.emptyList();
    } else {
      DotsResolverAdapter adapter = new DotsResolverAdapter(context.getContentResolver());
      summaries = adapter.getPostSummariesInSection(section);
    }
    return summaries;
  }

  public AttachmentTask getAttachment(final String attachmentId, final Transform transform,
      final AsyncHelper optAsyncHelper, final DotsCallback<TransformAttachment> callback) {
    final boolean isUrl = isUrl(attachmentId);
    // For ids that are not URLs, downloadAttachment reads AttachmentStore again with the last flag
    // set to true. It sends the result or an error straight to callback and bypasses
    // callbackAdapter, so the stream-storing step does not run for them.
    AttachmentTask task = new AttachmentTask(attachmentId, transform, callback) {
      @Override
      void downloadAttachment(DotsCallbackAdapter<InputStream> callbackAdapter) {
        if (isUrl) {
          dotsClient.asyncGetResource(attachmentId, false, optAsyncHelper, callbackAdapter);
        } else {
          TransformAttachment atts = attachmentStore.getAttachment(null, attachmentId, transform,
              true);
          if (atts == null) {
            // An attachment that is missing while connected becomes DotsStoreException; one that
            // is missing while offline becomes OfflineSyncException.
            if (connectivityManager.isConnected()) {
              callback.onException(new DotsStoreException("Attachment not found"));
            } else {
              callback.onException(new OfflineSyncException());
            }
          } else {
            callback.onSuccess(atts);
          }
        }
      }
    };
    task.execute(optAsyncHelper);
    // The task is returned so the caller keeps a handle; downloadAttachmentInternal checks
    // isCancelled before it stores anything.
    return task;
  }

  public AttachmentTask getExternalResource(final String uri, final String attachmentId, final
  AsyncHelper optAsyncHelper,
      DotsCallback<TransformAttachment> callback) {
    // The null transform means the disk lookup and the store use an untransformed key. The
    // resource is fetched from uri but stored under attachmentId.
    AttachmentTask task = new AttachmentTask(attachmentId, null, callback) {
      @Override
      void downloadAttachment(DotsCallbackAdapter<InputStream> callbackAdapter) {
        // asyncHelper here is the task's own field, not the optAsyncHelper parameter.
        dotsClient.asyncGetResource(uri, false, asyncHelper, callbackAdapter);
      }
    };
    task.execute(optAsyncHelper);
    return task;
  }

  /**
   * Subclasses supply only downloadAttachment, which must deliver an InputStream to the given
   * adapter. Lookup, the offline check and storing are shared here.
   */
  public abstract class AttachmentTask extends QueueTask {

    private final String attachmentId;
    private final Transform transform;
    private final DotsCallback<TransformAttachment> callback;

    public AttachmentTask(String attachmentId, Transform transform, DotsCallback<TransformAttachment>
        callback) {
      // The local lookup runs on the DISK queue; any download is moved to the NETWORK_IMAGES
      // queue, so the two run on separate queues.
      super(DotsAsyncTask.Queue.DISK);
      this.attachmentId = attachmentId;
      this.transform = transform;
      this.callback = callback;
    }

    @Override
    protected void doInBackground() {
      TransformAttachment attachment = attachmentStore.getAttachment(null, attachmentId, transform,
          false);
      if (attachment != null) {
        callback.onSuccess(attachment);
      } else if (!connectivityManager.isConnected()) {
        LOGD.i("Did not attempt to download attachment: %s because we're offline", attachmentId);
        callback.onException(new OfflineSyncException());
      } else {
        // The download is wrapped in a new task on the network queue, using the same asyncHelper
        // as this task.
        new QueueTask(DotsAsyncTask.Queue.NETWORK_IMAGES) {
          @Override
          public void doInBackground() {
            downloadAttachmentInternal();
          }
        }.execute(asyncHelper);
      }
    }

    private void downloadAttachmentInternal() {
      downloadAttachment(new DotsCallbackAdapter<InputStream>(callback) {
        @Override
        public void onSuccess(InputStream inputStream) {
          // When the task has been cancelled, the stream is ignored and no callback runs.
          if (!isCancelled()) {
            TransformAttachment result = null;
            try {
              // Store failures and OutOfMemoryError are logged and passed to the caller's
              // onException. The stream is closed either way.
              result = attachmentStore.storeAttachment(inputStream, null, attachmentId, transform);
            } catch (IOException e) {
              LOGD.w("Failed to store attachment: %s", attachmentId);
              callback.onException(e);
              return;
            } catch (OutOfMemoryError e) {
              LOGD.w("OOM storing attachment: %s", attachmentId);
              // Memory is released before the error is reported, so the caller sees the failure
              // after the cleanup.
              DotsApplication.freeMemory();
              callback.onException(e);
              return;
            } finally {
              // This runs on success and on both catch paths, since their returns still pass
              // through finally. The stream is therefore closed before any callback result is
              // handled.
              Closeables.closeQuietly(inputStream);
            }
            callback.onSuccess(result);
          }
        }
      });
    }

    abstract void downloadAttachment(DotsCallbackAdapter<InputStream> callbackAdapter);
  }

  /**
   * Only onException is implemented; each use supplies onSuccess. The wildcard type lets an
   * adapter for InputStream or SyncProtoData wrap a callback of a different result type.
   */
  private static abstract class DotsCallbackAdapter<T> implements DotsCallback<T> {

    private final DotsCallback<?> callback;

    DotsCallbackAdapter(DotsCallback<?> callback) {
      this.callback = callback;
    }

    @Override
    public void onException(Throwable e) {
      callback.onException(e);
    }
  }
}
