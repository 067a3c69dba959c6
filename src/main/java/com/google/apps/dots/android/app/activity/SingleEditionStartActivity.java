/*
 * Start screen for a build tied to one app family. It reads that family's id from a resource at
 * creation. When the inherited start flow asks for an initial sync, it subscribes to the family
 * and requests a high-priority sync, and the sync result decides what happens next. Navigation
 * opens a found target post, or else the app family.
 */
package com.google.apps.dots.android.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.StartActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.sync.DotsSyncUris;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;

/**
 * Activity that renders the Start Activity for Dots versions that apply to a single edition.
 */
public class SingleEditionStartActivity extends StartActivity {

  private String customAppId;

  private void dotsDepend() {
    // Both startInitialSync and navigateToTarget read customAppId, so this assignment has to
    // happen before either of them runs.
    customAppId = DotsDepend.getStringResource(R.string.custom_app_family_id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.start);
    dotsDepend();
  }

  @Override
  protected void initialSync() {
    startInitialSync();
  }

  @Override
  protected void navigateToTarget() {
    TargetInfo targetInfo = findTarget();
    // A target that has no post id falls through to the app family, the same as finding no target
    // at all.
    if (targetInfo != null && targetInfo.postId != null) {
      navigator.showPost(this, targetInfo.postId);
    } else {
      navigator.showAppFamily(this, customAppId);
    }
  }

  private void startInitialSync() {
    SingleEditionStartActivity activity = this;
    SubscriptionUtil.addSubscription(this, customAppId, false);
    ResultReceiver receiver = new ResultReceiver(new Handler()) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results are acted on only while the inherited showing flag is true; otherwise the sync
        // result is ignored and no dialog or navigation starts.
        if (showing) {
          switch (resultCode) {
            case DotsSyncService.RESULT_SUCCESS:
              // On success needsSync is cleared, a full sync is queued with the default receiver,
              // and the start activity is relaunched with this activity's intent.
              prefs.setBoolean("needsSync", false);
              syncUtil.requestFullSync(false, makeDefaultResultReceiver());
              navigator.showStartActivity(activity, getIntent());
              break;
            case DotsSyncService.RESULT_OFFLINE:
            case DotsSyncService.RESULT_NETWORK_ERROR:
              showAlertDialogAndFinish(R.string.start_edition_offline);
              break;
            // A cancelled sync relaunches the start activity without clearing needsSync, unlike
            // the success branch.
            case DotsSyncService.RESULT_CANCELLED:
              navigator.showStartActivity(activity, getIntent());
              break;
            default:
              showAlertDialogAndFinish(R.string.initial_sync_unknown_error);
              break;
          }
        }
      }
    };
    syncUtil.requestSync(
        DotsContentUris.contentUri().buildUpon().appendEncodedPath("sync/singleinitial").build(),
        DotsSyncUris.HIGH_PRIORITY, receiver);
  }

  protected boolean getShowTutorialPref() {
    return false;
  }
}
