/*
 * Shows a preview of one app family's edition and lets the user subscribe to it, open it, or
 * dismiss it. onCreate inflates the layout and binds the extras and views in dotsDepend; init then
 * starts two separate asynchronous lookups. The app summary lookup fills in the icon, title,
 * description and prompt. The cached family summary decides which buttons appear: null reveals the
 * subscribe button, otherwise the editions table is queried to show the go-to-edition button or
 * jump home. The subscribe click reads the summary stored by the first lookup, so clicking before
 * it arrives stores only the family id.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.ApplicationSummaryResults;

/**
 * Activity to show a preview of a single edition, offering to subscribe to it or to go to it.
 */
public class EditionPreviewActivity extends DotsActivity {

  /**
   * Required extra that keys the summary fetch, the cache lookup, the editions query and the
   * subscription write.
   */
  private String appFamilyId;

  /**
   * Written only when a non-empty summary result is handled and null until then; the subscribe
   * handler checks it to choose between the two ways of adding a subscription.
   */
  private ApplicationSummary appSummary;

  /**
   * Optional firstLaunch extra; when true the thanks banner and the prompt message become visible,
   * and Done goes home before finishing.
   */
  private boolean isFirstRun;

  private TextView thanksForInstalling, message, title, description;
  private CacheableAttachmentView thumbnail;
  private Button subscribeButton, doneButton, gotoEditionButton;
  private DotsClient dotsClient;

  /**
   * Must run after setContentView, because every view is looked up in the layout that call
   * inflates.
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
    title = (TextView)DotsDepend.getView(this, R.id.title);
    description = (TextView)DotsDepend.getView(this, R.id.description);
    dotsClient = DotsDepend.dotsClient();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edition_preview);
    dotsDepend();
    init();
  }

  /**
   * The two requests are started one after the other with no ordering between their results, so
   * either callback may run first.
   */
  private void init() {
    updateDoneButton();
    if (isFirstRun) {
      thanksForInstalling.setText(ResourceResolver.getThanksForInstalling());
      thanksForInstalling.setVisibility(View.VISIBLE);
    }
    dotsClient.asyncGetAppSummary(appFamilyId, asyncHelper,
        new DotsCallback<ApplicationSummaryResults>() {
          @Override
          public void onException(Throwable error) {
            // A failed summary fetch only shows a toast; the title, description and icon keep
            // their layout defaults.
            Toast.makeText(EditionPreviewActivity.this, R.string.wait_until_online, Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onSuccess(ApplicationSummaryResults result) {
            updateEditionSummary(result);
          }
        });
    DotsDepend.appFamilySummaryCache().get(appFamilyId, asyncHelper, new AsyncHelperCallback<AppFamilySummary>(asyncHelper) {
      @Override
      public void onResultPosted(AppFamilySummary result) {
        updateSubscriptionButton(result);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Any other result code, including a cancel, leaves the preview open; the request code is not
    // checked.
    if (resultCode == Activity.RESULT_OK) {
      navigator.showHome(this);
      finish();
    }
  }

  private void updateDoneButton() {
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only on first launch does dismissing go through the home screen; otherwise it simply
        // returns to the previous screen.
        if (isFirstRun) {
          navigator.showHome(EditionPreviewActivity.this);
        }
        finish();
      }
    });
  }

  private void updateEditionSummary(final ApplicationSummaryResults result) {
    // An empty result list leaves the views untouched; otherwise the last entry wins, for example
    // index 2 when there are three results.
    if (result.getResultCount() > 0) {
      asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          appSummary = result.getResult(result.getResultCount() - 1).getSummary();
          final int size = getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
          thumbnail.setAttachmentIdPx(appSummary.getIconAttachmentId(), size, size, true);
          title.setText(appSummary.getTitle());
          description.setText(appSummary.getDescription());
          message.setText(getResources().getString(R.string.ask_add_to_library, appSummary.getTitle()));
        }
      });
    }
  }

  private void updateSubscriptionButton(final AppFamilySummary result) {
    // A null cached family summary is the only case that offers the subscribe button and relabels
    // Done as no thanks.
    boolean showSubscriptionButton = result == null;
    if (showSubscriptionButton) {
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
            // The summary may still be null if its fetch failed or has not completed, so only the
            // family id is stored in that case.
            if (appSummary == null) {
              SubscriptionUtil.addSubscription(EditionPreviewActivity.this, appFamilyId, false);
            } else {
              SubscriptionUtil.addSubscriptionAndAppSummary(EditionPreviewActivity.this, appFamilyId, appSummary.getAppId(),
                  appSummary.getTitle(), appSummary.getIconAttachmentId(), false);
            }
            // Once the subscription is written, the dialog is hidden, a full sync is requested,
            // and the user is sent home.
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
    String[] projection = new String[] { Columns.APP_ID_COLUMN.name };
    String where = Columns.APP_FAMILY_ID_COLUMN + " = ?";
    String[] whereArgs = new String[] { appFamilyId };

    // Only the existence of a first matching row matters; the selected app id column is never
    // read.
    Cursor cursor = getContentResolver().query(DotsContentUris.editions(), projection, where, whereArgs, null);
    boolean hasEdition = cursor.moveToNext();
    cursor.close();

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
      // With no matching edition row the preview is skipped entirely: the home screen opens and
      // this activity finishes.
      navigator.showHome(this);
      finish();
    }
  }
}
