package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;

/**
 * Shows an upgrade-required alert and finishes once the alert is dismissed.
 */
public class UpgradeRequiredActivity extends Activity {

  @Override
  protected void onResume() {
    super.onResume();

    // A new alert is built on every resume.
    AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.upgrade_required)
        .setMessage(ResourceResolver.getUpgradeMessage())
        .setPositiveButton(R.string.ok, null)
        .create();
    // Dismissing it by OK, by back or by an outside touch all reach the dismiss listener and
    // finish the activity.
    alertDialog.setCanceledOnTouchOutside(true);
    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
    alertDialog.show();
  }
}
