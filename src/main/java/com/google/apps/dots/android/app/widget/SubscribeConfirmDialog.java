/*
 * A non-cancelable dialog confirming a subscription to an app family. It shows the confirm layout,
 * then asks DotsClient for the app summary and fills in the icon thumbnail and title message when
 * the summary arrives. Callers attach the yes and no actions through setYesListener and
 * setNoListener.
 */
package com.google.apps.dots.android.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.protos.dots.DotsShared;

public class SubscribeConfirmDialog extends Dialog {
  public SubscribeConfirmDialog(final Context context, DotsClient dotsClient, String appFamilyId) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setTitle(R.string.confirm_subscribe_dialog_title);
    setContentView(R.layout.subscribe_confirm_dialog);
    // The back key does not dismiss the dialog.
    setCancelable(false);

    dotsClient.asyncGetAppSummary(appFamilyId, null, new DotsCallback<DotsShared.ApplicationSummaryResults>() {
      @Override
      public void onException(Throwable t) {
        // On failure only a toast is shown, and the dialog keeps its layout's default contents.
        Toast.makeText(context, R.string.wait_until_online, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onSuccess(final DotsShared.ApplicationSummaryResults result) {
        if (result.getResultCount() > 0) {
          ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // When several results come back, the last one is used; an empty result leaves the
              // dialog unchanged.
              DotsShared.ApplicationSummary summary = result.getResult(result.getResultCount() - 1).getSummary();
              CacheableAttachmentView thumbnail = (CacheableAttachmentView) findViewById(R.id.thumbnail);
              TextView message = (TextView) findViewById(R.id.message);
              // A square icon sized from the grid icon dimension, truncated to whole pixels.
              int size = (int) context.getResources().getDimension(R.dimen.app_grid_icon_size);
              thumbnail.setAttachmentIdPx(summary.getIconAttachmentId(), size, size, false);
              message.setText(context.getString(R.string.confirm_subscribe_message, summary.getTitle()));
            }
          });
        }
      }
    });
  }

  /**
   * Works only after construction, since the button lives in the content view set there. The
   * listener replaces any earlier one.
   */
  public void setYesListener(View.OnClickListener listener) {
    Button button = (Button) findViewById(R.id.yesButton);
    button.setOnClickListener(listener);
  }

  public void setNoListener(View.OnClickListener listener) {
    Button button = (Button) findViewById(R.id.noButton);
    button.setOnClickListener(listener);
  }
}
