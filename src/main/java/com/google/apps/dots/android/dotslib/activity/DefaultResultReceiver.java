package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.R;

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
   * Returns true only when the user was told something. Codes 1, 2, 4 and 9 return false, leaving
   * them to overriding subclasses. Codes 6 and 10 share the no-space message, and any unlisted
   * code shows the default error.
   */
  protected boolean processResult(int resultCode) {
    boolean handled = false;
    switch (resultCode) {
      case 1:
      case 2:
      case 4:
      case 9:
        break;
      case 6:
      case 10:
        Toast.makeText(activity, R.string.nospace_error, Toast.LENGTH_SHORT).show();
        handled = true;
        break;
      case 7:
        DotsActivity.notifyUserOfAccountProblem();
        handled = true;
        break;
      case 8:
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
