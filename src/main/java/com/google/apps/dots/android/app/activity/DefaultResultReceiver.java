/*
 * Turns integer result codes sent to a ResultReceiver into feedback on the owning activity.
 * Results are delivered on the activity's async helper handler, and onReceiveResult passes each
 * code to processResult, which shows a toast or a notification and says whether it reacted.
 */
package com.google.apps.dots.android.app.activity;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.google.android.apps.currents.R;

/**
 * ResultReceiver that reports failed request results to the user.
 */
public class DefaultResultReceiver extends ResultReceiver {

  private final DotsActivity activity;

  public DefaultResultReceiver(DotsActivity activity) {
    // Results are posted on the activity's async helper handler, so processResult runs on that
    // handler's thread rather than the sender's.
    super(activity.asyncHelper.handler);
    this.activity = activity;
  }

  /**
   * Returns false only for the four ignored codes and true otherwise; any code not listed,
   * including 0 or a negative value, falls to the default error toast.
   */
  protected boolean processResult(int resultCode) {
    boolean resultProcessed = false;
    switch (resultCode) {
      case 1:
      case 2:
      case 4:
      case 9:
        // Do nothing for these result codes.
        break;
      case 6:
      case 10:
        resultProcessed = true;
        Toast.makeText(activity, R.string.nospace_error, Toast.LENGTH_SHORT).show();
        break;
      case 7:
        DotsActivity.notifyUserOfAccountProblem(activity);
        resultProcessed = true;
        break;
      case 8:
        DotsActivity.notifyUserOfRequiredUpgrade(activity);
        resultProcessed = true;
        break;
      default:
        resultProcessed = true;
        Toast.makeText(activity, R.string.default_error, Toast.LENGTH_SHORT).show();
        break;
    }
    return resultProcessed;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    // The boolean from processResult is dropped here, and resultData is never read.
    processResult(resultCode);
  }
}
