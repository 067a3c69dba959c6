/*
 * A Toast that shows a tooltip layout with a stored message above an anchor view and keeps itself
 * visible for a set number of seconds. On Honeycomb and later with an anchor, showAbove places the
 * tooltip's right edge at the anchor's right and its bottom at the anchor's top. It also shifts
 * the arrow image to sit over the anchor's content. show() re-shows the toast every second from a
 * CountDownTimer until the duration runs out or cancel() clears the showing flag.
 */
package com.google.apps.dots.android.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currents.R;

public class ToastTip extends Toast {

  private long duration;
  private int messageResId;

  private Activity activity;
  private boolean showing = false;

  public ToastTip (Activity activity) {
    super(activity);
    this.activity = activity;
  }

  @Override
  public void setDuration(int duration) {
    // The Toast itself gets duration 0. The argument is kept as seconds for the timer, with at
    // least 2. Example: 5 gives a 3000 ms countdown.
    super.setDuration(0);
    if (duration < 2) {
      duration = 2;
    }
    this.duration = duration;
  }

  @Override
  public void setText(int resId) {
    // Only the id is kept; it is applied when showAbove inflates the layout.
    messageResId = resId;
  }

  public void showAbove(final View anchorView) {
    // Ignored while the tip is already showing, so repeated calls do not inflate another view.
    if (!showing) {
      LayoutInflater inflater =  activity.getLayoutInflater();
      View layout = inflater.inflate(R.layout.tooltip, null);
      layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      setView(layout);
      TextView textView = (TextView) layout.findViewById(R.id.text);
      textView.setText(messageResId);
      ImageView imageView = (ImageView) layout.findViewById(R.id.image);

      if (anchorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(),
                location[1] + anchorView.getHeight());

        int anchorXPadding = anchorView.getPaddingRight();
        int anchorXContentPadding = anchorView.getWidth() - anchorView.getPaddingLeft()
            - anchorXPadding;
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        Rect visibleWindowRect = new Rect();
        anchorView.getWindowVisibleDisplayFrame(visibleWindowRect);
        layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int imageXPadding = imageView.getPaddingRight();
        int imageXContentPadding = imageView.getMeasuredWidth() - imageView.getPaddingLeft()
            - imageXPadding;
        int contentWidth = Math.min(screenWidth, layout.getMeasuredWidth());
        // normally cutoff to the right edge of the window. but if
        // this view is not full width add that difference to cutOffX
        int anchorRightCutOff = contentWidth - anchorRect.right;
        int cutOffX = Math.max(0, anchorRightCutOff);
        // Measured from the right edges, which the gravity offset aligns: the padding difference
        // plus half the content-width difference moves the image center over the anchor's content
        // center. The image then moves back left by cutOffX to undo the push.
        int imageCenteredOnAnchorXOffset = imageXPadding - anchorXPadding
            + (imageXContentPadding - anchorXContentPadding) / 2 - cutOffX;
        imageView.setTranslationX(imageCenteredOnAnchorXOffset);

        // Example: screen 800x1280, anchor right 780 and top 60, no cut-off gives x = 20 and y =
        // 1220 from the bottom-right corner.
        int x = screenWidth - anchorRect.right - cutOffX;
        int y = screenHeight - anchorRect.top;
        setGravity(Gravity.BOTTOM | Gravity.RIGHT, x, y);
      } else {
        // With no anchor, or below Honeycomb, the arrow is hidden and the toast keeps its default
        // position.
        imageView.setVisibility(View.GONE);
      }
      show();
    }
  }

  @Override
  public void cancel() {
    // Clearing the flag stops the running countdown from showing the toast again.
    showing = false;
    super.cancel();
  }

  @Override
  public void show() {
    super.show();
    // Only the first show starts a countdown. Each tick re-shows the toast while it is showing,
    // and the finish does a last show before clearing the flag.
    if (!showing) {
      final Toast tip = this;
      showing = true;
      new CountDownTimer((duration - 2) * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          if (showing) {
            tip.show();
          }
        }

        @Override
        public void onFinish() {
          if (showing) {
            tip.show();
            showing = false;
          }
        }
      }.start();
    }
  }
}
