/*
 * Loads posts, post summaries, search results and image attachments by combining local storage
 * with network fetches. getPost tries the local blob copy first; on a miss it fetches over the
 * network, saves the result through DotsResolverAdapter, then reports it. Attachment loading runs
 * an AttachmentTask on the disk queue, which checks the attachment store. On a miss while
 * connected, that task queues a second task on the network-images queue, which calls the
 * subclass's downloadAttachment and stores the returned stream before reporting. Callbacks run on
 * whichever thread does the work, including the caller's thread for a local post hit.
 */
package com.google.apps.dots.android.dotslib.store;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.provider.AttachmentStore;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncProtoData;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.PostSummaryResults;
import com.google.protos.dots.DotsShared.Section;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Some of the DotsStore APIs deliver their results to either the UI or a background thread. In
 * general, call backs used with the DotsStore are expected to handle their own ui vs. background
 * thread dispatch themselves. If you'd like an easy way to get call back delivered to the main
 * thread, see the UiThreadErrorHandledCallback class.
 */
public class DotsStore {

  private static final Logd LOGD = Logd.get(DotsStore.class);

  public static boolean isUrl(String attachmentId) {
    return attachmentId != null && (attachmentId.startsWith("http://")
        || attachmentId.startsWith("https://"));
  }

  private final AttachmentStore attachmentStore;
  private final DotsClient dotsClient;
  private final DotsConnectivityManager connectivityManager;

  public DotsStore(AttachmentStore attachmentStore, DotsClient dotsClient,
      DotsConnectivityManager connectivityManager) {
    this.attachmentStore = attachmentStore;
    this.dotsClient = dotsClient;
    this.connectivityManager = connectivityManager;
  }

  public Future<PostSummaryResults> searchPosts(String query,
      String appFamilyId, AsyncHelper optAsyncHelper,
      DotsCallback<PostSummaryResults> callback) {
    return dotsClient.asyncSearchPosts(query,
        appFamilyId, optAsyncHelper, callback);
  }

  public void getPost(
      Context context,
      String id,
      AsyncHelper optAsyncHelper,
      DotsCallback<PostResult> callback) {
    final DotsResolverAdapter adapter = new DotsResolverAdapter(
        context.getContentResolver());
    // No app id is passed for the local lookup.
    PostResult resolverCopy = adapter.getPostResult(null, id);
    // A local hit calls onSuccess synchronously on the caller's thread and starts no network
    // request.
    if (resolverCopy != null) {
      callback.onSuccess(resolverCopy);
    } else {
      // Try to get the result from the network and store it in the database.
      dotsClient
          .asyncGetPostSyncProtoData(
              id,
              optAsyncHelper, new DotsCallbackAdapter<SyncProtoData<PostResult>>(callback) {

            @Override
            public void onSuccess(SyncProtoData<PostResult> postResult) {
              // Network failures reach the callback through DotsCallbackAdapter.onException; here
              // the post is saved first, and a save IOException is reported instead of success.
              try {
                adapter.upsertPostResult(postResult.proto, postResult.data);
                callback.onSuccess(postResult.proto);
              } catch (IOException e) {
                callback.onException(e);
              }
            }
          }
          );
    }
  }

  public List<PostSummary> getPostSummariesInSection(Context context, Section section) {
    // A null section short-circuits to an empty list without querying.
    if (section == null) {
      return Collections.emptyList();
    }
    DotsResolverAdapter adapter = new DotsResolverAdapter(context.getContentResolver());
    return adapter.getPostSummariesInSection(section);
  }

  public AttachmentTask getAttachment(String attachmentId, Transform transform,
      AsyncHelper optAsyncHelper, DotsCallback<TransformAttachment> callback) {
    AttachmentTask attachmentTask = new AttachmentTask(attachmentId, transform, callback) {
      @Override
      void downloadAttachment(DotsCallbackAdapter<InputStream> callbackAdapter) {
        // An invalid id is only logged, and nothing is fetched.
        final boolean isValid = AttachmentUtil.isValidAttachmentIdOrUrl(attachmentId);
        if (isValid) {
          if (isUrl(attachmentId)) {
            // URL ids are fetched over the network; the stream goes to the adapter, which stores
            // it under attachmentId.
            dotsClient.asyncGetResource(attachmentId,
                false, optAsyncHelper, callbackAdapter);
          } else {
            // Non-URL ids get a second store lookup, this time with the final argument true, after
            // the task's first lookup with false has missed.
            TransformAttachment result = attachmentStore.getAttachment(null /*app family id*/,
                attachmentId, transform, true);
            if (result == null) {
              // A miss is reported as DotsStoreException when connected and as
              // OfflineSyncException when not.
              if(connectivityManager.isConnected()) {
                callback.onException(new DotsStoreException("Attachment not found"));
              } else {
                callback.onException(new OfflineSyncException());
              }
            } else {
              callback.onSuccess(result);
            }
          }
        } else {
          LOGD.w("Detected invalid attachmentId: %s", attachmentId);
        }
      }
    };
    // The returned task's cancelled state is checked before a downloaded stream is stored.
    attachmentTask.execute(optAsyncHelper);
    return attachmentTask;
  }

  public AttachmentTask getExternalResource(String uri, String attachmentId,
      AsyncHelper optAsyncHelper, DotsCallback<TransformAttachment> callback) {
    // Fetches from uri but stores under attachmentId, with no transform for the lookup or the
    // stored copy.
    AttachmentTask attachmentTask = new AttachmentTask(attachmentId, null /* transform*/, callback) {
      @Override
      void downloadAttachment(DotsCallbackAdapter<InputStream> callbackAdapter) {
        dotsClient.asyncGetResource(uri, false, asyncHelper, callbackAdapter);
      }
    };
    attachmentTask.execute(optAsyncHelper);
    return attachmentTask;
  }

  /**
   * Forwards failures to a wrapped callback of any result type while subclasses supply onSuccess,
   * so an InputStream or SyncProtoData step can report errors straight to the caller's callback.
   */
  private static abstract class DotsCallbackAdapter<T> implements DotsCallback<T> {

    private final DotsCallback<?> callback;

    DotsCallbackAdapter(DotsCallback<?> callback) {
      this.callback = callback;
    }

    @Override
    public void onException(Throwable t) {
      callback.onException(t);
    }
  }

  /**
   * Non-static inner class, so each task uses the enclosing DotsStore's attachment store and
   * connectivity manager.
   */
  public abstract class AttachmentTask extends QueueTask {

    private final String attachmentId;
    private final Transform transform;
    private final DotsCallback<TransformAttachment> callback;


    public AttachmentTask(String attachmentId, Transform transform,
        DotsCallback<TransformAttachment> callback) {
      super(DotsAsyncTask.Queue.DISK);
      this.attachmentId = attachmentId;
      this.transform = transform;
      this.callback = callback;
    }

    @Override
    protected void doInBackground() {
      // A store hit, looked up with final argument false, is reported at once from this background
      // task.
      TransformAttachment result = attachmentStore.getAttachment(null /*app family id*/,
          attachmentId, transform, false);
      if (result != null) {
        callback.onSuccess(result);
      } else {
        // When offline, the miss becomes an OfflineSyncException and no download is queued.
        if (!connectivityManager.isConnected()) {
          LOGD.i("Did not attempt to download attachment: %s because we're offline",
              attachmentId);
          callback.onException(new OfflineSyncException());
          return;
        }
        // Queue network request
        QueueTask downloadTask = new QueueTask(DotsAsyncTask.Queue.NETWORK_IMAGES) {
          @Override
          public void doInBackground() {
            downloadAttachmentInternal();
          }
        };
        downloadTask.execute(asyncHelper);
      }
    }

    private void downloadAttachmentInternal() {
      downloadAttachment(new DotsCallbackAdapter<InputStream>(callback) {
        @Override
        public void onSuccess(InputStream in) {
          // After cancellation the stream is not stored, and the callback gets neither success nor
          // failure.
          if (!isCancelled()) {
            TransformAttachment attach = null;
            // A store failure or OOM is logged and passed to the callback's onException.
            try {
              attach = attachmentStore.storeAttachment(in,
                  null /*app family id*/, attachmentId, transform);
            } catch (IOException e) {
              LOGD.w("Failed to store attachment: %s", attachmentId);
              callback.onException(e);
              return;
            } catch (OutOfMemoryError e) {
              LOGD.w("OOM storing attachment: %s", attachmentId);
              // Caches are cleared before the error is reported.
              DotsDepend.clearCaches();
              callback.onException(e);
              return;
            } finally {
              // Runs on every store outcome, including both early returns, so the stream is closed
              // whether the store succeeded or failed.
              Closeables.closeQuietly(in);
            }
            callback.onSuccess(attach);
          }
        }
      });
    }

    /**
     * Subclasses must pass the fetched stream to the adapter's onSuccess or a failure to its
     * onException; they may also call the task's callback directly, as the non-URL path in
     * getAttachment does.
     */
    abstract void downloadAttachment(DotsCallbackAdapter<InputStream> callbackAdapter);
  }
}
