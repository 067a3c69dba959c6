// Stand-in for the video player SDK's initialization results. The stand-in player needs no
// service on the device, so none of its errors can be fixed by the user.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
  SUCCESS,
  /** Initialization was asked for without a developer key. */
  DEVELOPER_KEY_INVALID;

  public boolean isUserRecoverableError() {
    return false;
  }

  /** A dialog that names the result; there is no recovery to start with requestCode. */
  public Dialog getErrorDialog(Activity activity, int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage(toString())
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
