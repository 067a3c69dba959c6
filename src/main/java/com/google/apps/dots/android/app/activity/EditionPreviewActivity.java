/*
 * Previews one app family, named by the required appFamilyId extra, and offers to subscribe to it.
 * On create, two async lookups start independently: a remote app summary fetch that fills the
 * thumbnail, title, description and prompt, and a local summary cache lookup that decides which
 * buttons appear. With no cached summary the subscribe button is shown; subscribing writes on the
 * database write queue, requests a full sync and goes home. With a cached summary, an editions
 * query either shows a go-to-edition button or sends the user home at once. The firstLaunch extra
 * adds a thanks message and makes the done button go home.
 */
package com.google.apps.dots.android.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.AsyncHelperCallback;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.AppFamilySummaryCache;
import com.google.apps.dots.android.app.http.DotsClient;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.protos.dots.DotsShared;

/**
 * Shows a preview of an edition and lets the user subscribe to it.
 */
public class EditionPreviewActivity extends DotsActivity {

  private String appFamilyId;
  private DotsClient dotsClient;
  private CacheableAttachmentView thumbnail;
  private TextView thanksForInstalling;
  private TextView message;
  private TextView title;
  private TextView description;
  private Button subscribeButton;
  private Button gotoEditionButton;
  private Button doneButton;
  /**
   * Set inside a runnable posted to asyncHelper after the remote fetch succeeds; the subscribe
   * click reads it and adds only a bare subscription while it is still null.
   */
  private DotsShared.ApplicationSummary appSummary;

  // Set when the activity is launched for the first time.
  private boolean isFirstRun;

  /**
   * Must run after setContentView, because every view here is looked up in the inflated
   * edition_preview layout; appFamilyId is required, while firstLaunch is optional.
   */
  private void dotsDepend() {
    appFamilyId = DotsDepend.getRequiredStringExtra(this, "appFamilyId");
    isFirstRun = DotsDepend.getOptionalBooleanExtra(this, "firstLaunch");
    subscribeButton = (Button) DotsDepend.getView(this, R.id.subscribeButton);
    gotoEditionButton = (Button) DotsDepend.getView(this, R.id.goToEditionButton);
    doneButton = (Button) DotsDepend.getView(this, R.id.doneButton);
    thumbnail = (CacheableAttachmentView) DotsDepend.getView(this, R.id.thumbnail);
    thanksForInstalling = (TextView) DotsDepend.getView(this, R.id.thanks_for_installing);
    message = (TextView) DotsDepend.getView(this, R.id.message);
    title = (TextView) DotsDepend.getView(this, R.id.title);
    description = (TextView) DotsDepend.getView(this, R.id.description);
    dotsClient = DotsDepend.getInstance(DotsClient.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edition_preview);
    dotsDepend();
    // init relies on the views and the isFirstRun flag set by dotsDepend just before.
    init();
  }

  private void init() {
    updateDoneButton();
    if (isFirstRun) {
      thanksForInstalling.setText(ResourceResolver.getThanksForInstalling(this));
      thanksForInstalling.setVisibility(View.VISIBLE);
    }
    // Now update the edition summary metadata.
    dotsClient.asyncGetAppSummary(appFamilyId, asyncHelper,
        new DotsCallback<DotsShared.ApplicationSummaryResults>() {
          @Override
          public void onException(Throwable ex) {
            // We need internet to show the summary.
            Toast.makeText(EditionPreviewActivity.this, R.string.wait_until_online,
                Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onSuccess(final DotsShared.ApplicationSummaryResults result) {
            // Views are not touched in this callback; updateEditionSummary posts its UI work to
            // asyncHelper.
            updateEditionSummary(result);
          }
        });

    // Go to edition if exists.
    AppFamilySummaryCache.getSingleton().get(appFamilyId, asyncHelper,
        new AsyncHelperCallback<DotsShared.AppFamilySummary>(asyncHelper) {
          @Override
          public void onResultPosted(DotsShared.AppFamilySummary result) {
            // A null result means the family is not in the cache, which updateSubscriptionButton
            // answers with the subscribe button.
            updateSubscriptionButton(result);
          }
        });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK, from any request code, goes home and closes the preview; any other result
    // leaves it open.
    if (resultCode == RESULT_OK) {
      navigator.showHome(this);
      finish();
    }
  }

  private void updateDoneButton() {
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only on first launch does done open home before closing; otherwise it just closes.
        if (isFirstRun) {
          // Go home.
          navigator.showHome(EditionPreviewActivity.this);
        }
        finish();
      }
    });
  }

  private void updateEditionSummary(final DotsShared.ApplicationSummaryResults result) {
    // An empty result list leaves the views as laid out and appSummary null.
    if (result.getResultCount() > 0) {
      asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          // When several results arrive the last one is used; with three results, index 2 is read.
          appSummary = result.getResult(result.getResultCount() - 1).getSummary();
          // The icon is requested square, with both sides at the grid icon size in pixels.
          int iconSize = getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
          thumbnail.setAttachmentIdPx(appSummary.getIconAttachmentId(), iconSize, iconSize, true);
          title.setText(appSummary.getTitle());
          description.setText(appSummary.getDescription());
          message.setText(getResources().getString(R.string.ask_add_to_library,
              appSummary.getTitle()));
        }
      });
    }
  }

  private void updateSubscriptionButton(DotsShared.AppFamilySummary result) {
    // Without a summary, offer the subscribe button.
    boolean subscribe = result == null;
    if (subscribe) {
      if (isFirstRun) {
        message.setVisibility(View.VISIBLE);
      }
      showSubscribeButton();
      doneButton.setText(R.string.no_thanks);
    } else {
      maybeShowGotoEditionButton();
    }
  }

  private void showSubscribeButton() {
    subscribeButton.setVisibility(View.VISIBLE);
    subscribeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showProgressDialog(R.string.subscribing_to_edition);
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            // appSummary can still be null here if the remote fetch failed or has not finished
            // yet.
            if (appSummary == null) {
              // Without an app summary, add only the subscription.
              SubscriptionUtil.addSubscription(EditionPreviewActivity.this, appFamilyId, false);
            } else {
              SubscriptionUtil.addSubscriptionAndAppSummary(EditionPreviewActivity.this,
                  appFamilyId, appSummary.getAppId(), appSummary.getTitle(),
                  appSummary.getIconAttachmentId(), false);
            }
            // Runs only after the subscription write returns: the dialog is hidden, a full sync is
            // requested with the default receiver for error toasts, and the user is sent home.
            hideLoadingDialog();
            syncUtil.requestFullSync(false, makeDefaultResultReceiver());
            navigator.showHome(EditionPreviewActivity.this);
            finish();
          }
        }.execute();
      }
    });
  }

  private void maybeShowGotoEditionButton() {
    String[] projection = new String[] {
      Columns.APP_ID_COLUMN.name
    };
    String selection = Columns.APP_FAMILY_ID_COLUMN + " = ?";
    String[] selectionArgs = new String[] {
      appFamilyId
    };
    Cursor c =
        getContentResolver().query(DotsContentUris.EDITIONS, projection, selection, selectionArgs,
            null);
    // On a fresh cursor, moveToNext is true only when at least one edition row matched; the cursor
    // is closed before any UI change.
    boolean hasEdition = c.moveToNext();
    c.close();
    if (hasEdition) {
      gotoEditionButton.setVisibility(View.VISIBLE);
      gotoEditionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          navigator.showAppFamily(EditionPreviewActivity.this, appFamilyId);
          finish();
        }
      });
    } else {
      // We don't have an edition so just finish.
      navigator.showHome(EditionPreviewActivity.this);
      finish();
    }
  }
}
