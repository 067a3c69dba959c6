package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;

/**
 * Default handling of result codes sent to a ResultReceiver.
 *
 */
public class DefaultResultReceiver extends ResultReceiver {

  private final DotsActivity activity;

  public DefaultResultReceiver(DotsActivity activity) {
    // Results are delivered on the activity's asyncHelper handler thread.
    super(activity.asyncHelper.handler);
    this.activity = activity;
  }

  /**
   * Returns true only when the user was told something. RESULT_SUCCESS, RESULT_OFFLINE,
   * RESULT_CANCELLED and RESULT_NETWORK_ERROR return false, leaving them to overriding subclasses.
   * RESULT_NO_SPACE and RESULT_LOW_SPACE share the no-space message, and any unlisted code shows
   * the default error.
   */
  protected boolean processResult(int resultCode) {
    boolean handled = false;
    switch (resultCode) {
      case DotsSyncService.RESULT_SUCCESS:
      case DotsSyncService.RESULT_OFFLINE:
      case DotsSyncService.RESULT_CANCELLED:
      case DotsSyncService.RESULT_NETWORK_ERROR:
        break;
      case DotsSyncService.RESULT_NO_SPACE:
      case DotsSyncService.RESULT_LOW_SPACE:
        Toast.makeText(activity, R.string.nospace_error, Toast.LENGTH_SHORT).show();
        handled = true;
        break;
      case DotsSyncService.RESULT_AUTH_ERROR:
        DotsActivity.notifyUserOfAccountProblem();
        handled = true;
        break;
      case DotsSyncService.RESULT_UPGRADE_REQUIRED:
        DotsActivity.notifyUserOfRequiredUpgrade();
        handled = true;
        break;
      default:
        Toast.makeText(activity, R.string.default_error, Toast.LENGTH_SHORT).show();
        handled = true;
    }
    return handled;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    // The handled flag is ignored at this level.
    processResult(resultCode);
  }
}
