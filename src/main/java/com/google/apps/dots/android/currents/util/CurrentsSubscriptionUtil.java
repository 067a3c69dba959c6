/*
 * Changes the user's subscriptions on the server and locally. A blacklist request is sent through
 * a SyncResponseHandlerExecutor, and any failure is reported with a toast on the caller's thread.
 * The unsubscribe dialog removes either a breaking-stories category subscription or an edition's
 * family subscription on the database-write queue, then asks for a library sync.
 */
package com.google.apps.dots.android.currents.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

public class CurrentsSubscriptionUtil extends SubscriptionUtil {

  /**
   * Adds an editionOrCategory to the blacklist.
   * @param context The activity calling this
   * @param editionOrCategory The edition that the user wants to blacklist
   * @param resync Whether or not to request a full sync afterwards
   */
  public static void addToBlacklist(final Context context, final String editionOrCategory,
      final boolean resync) {
    // The request header comes from SyncNodes, and the body blacklists the one edition or category
    // in a single-element list.
    SyncResponseHandlerExecutor executor =
        new SyncResponseHandlerExecutor(SyncNodes.makeRequestHeader());
    // Created on the calling thread, so this method must run on a thread with a Looper. The toast
    // and the resync are then posted back to that thread.
    final Handler handler = new Handler();
    executor.addBlacklistRequest(
        SyncNodes.makeBlacklistRequest(Lists.newArrayList(editionOrCategory)),
        new DotsCallback<SyncResponseData>() {
      @Override
      public void onSuccess(SyncResponseData result) {
        // A response that arrives but is not OK takes the same path as an exception, so both end
        // in the failure toast.
        if (result.getResult() != DotsSync.SyncResponseHeader.Result.OK) {
          onException(null);
        } else if (resync) {
          // The context is cast to DotsActivity only when resync is true, so callers asking for a
          // resync must pass a DotsActivity.
          handler.post(new Runnable() {
            @Override
            public void run() {
              ((DotsActivity) context).requestFullSync();
            }
          });
        }
      }

      @Override
      public void onException(Throwable t) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, R.string.black_list_failure, Toast.LENGTH_SHORT).show();
          }
        });
      }
    });
    // Nothing runs until execute is called; the callback above is registered first so it sees the
    // response.
    executor.execute(null);
  }

  public static void showUnsubscribeDialog(final DotsActivity activity,
      final DotsShared.ApplicationSummary appSummary) {
    // Breaking-story editions are named after their category, e.g. the
    // breaking_stories_with_category format filled with the category's title string, rather than
    // the app summary title.
    final boolean isBreaking = LiveContentUtil.isBreakingStory(appSummary.getAppId());
    String editionName = appSummary.getTitle();
    if (isBreaking) {
      int categoryTitleStringId =
          DotsDepend.liveContentUtil().getCategoryFromAppId(appSummary.getAppId()).titleResource;
      editionName =
          activity.getResources().getString(R.string.breaking_stories_with_category,
              activity.getResources().getString(categoryTitleStringId));
    }
    String message = activity.getResources().getString(R.string.unsubscribe_message, editionName);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(editionName);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The removal runs in the background on the DATABASE_WRITE queue, not on the UI thread
        // that handles the click.
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            SyncUtil syncUtil = DotsDepend.syncUtil();
            // Breaking stories are removed by category, derived again from the app id; ordinary
            // editions are removed by app family id.
            if (isBreaking) {
              removeBreakingStorySubscription(activity,
                  DotsDepend.liveContentUtil().getCategoryFromAppId(appSummary.getAppId()), false);
            } else {
              removeSubscription(activity, appSummary.getAppFamilyId(), false);
            }
            // Asked for only after the removal, so the sync sees the subscription already gone.
            syncUtil.requestLibrarySync(null);
          }
        }.execute(null);
      }
    });
    // An empty listener; the button only closes the dialog with nothing changed.
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });
    builder.create().show();
  }

}
