/*
 * Shows a modal upgrade notice each time the activity resumes, and ends the activity once the
 * dialog goes away, whether by its OK button, the back key or a touch outside.
 */
package com.google.apps.dots.android.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.util.ResourceResolver;

/**
 * Shows a dialog saying that the user needs to upgrade to the next version.
 */
public class UpgradeRequiredActivity extends Activity {
  @Override
  protected void onResume() {
    super.onResume();
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.upgrade_required)
        .setMessage(ResourceResolver.getUpgradeMessage(this))
        .setPositiveButton(R.string.ok, null)
        .create();
    dialog.setCanceledOnTouchOutside(true);
    // Finishing on any dismissal keeps the activity from staying on screen without its dialog.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
    dialog.show();
  }
}
