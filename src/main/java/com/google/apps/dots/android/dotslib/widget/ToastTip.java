/*
 * Shows a toast built from an inflated tooltip layout above an anchor view, and keeps it visible
 * longer than a short toast by showing it again once per second from a CountDownTimer. setText
 * only stores a resource id, which showAbove applies after it inflates the layout and before it
 * calls show. The showing flag links showAbove, show and cancel: showAbove and show do nothing new
 * while it is set, and cancel clears it so later timer ticks stop showing the toast again.
 */
package com.google.apps.dots.android.dotslib.widget;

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

import com.google.apps.dots.android.dotslib.R;

/**
 * A toast-like notification area (with a tail pointed at an anchor view) that will persist for a
 * given duration.
 */
public class ToastTip extends Toast {

  private Activity activity;
  private long duration;
  private int messageResId;
  private boolean showing = false;

  public ToastTip(Activity context) {
    super(context);
    activity = context;
  }

  @Override
  public void setDuration(int duration) {
    // The base toast always gets LENGTH_SHORT, while the stored value is read as seconds by the
    // timer in show.
    super.setDuration(Toast.LENGTH_SHORT);
    this.duration = duration;
    // The timer runs for (duration - 2) seconds, so anything under 2 would give it a negative
    // length; at 2 it runs for zero milliseconds and only onFinish fires.
    if (this.duration < 2) { // Enforce minimum duration.
      this.duration = 2;
    }
  }

  @Override
  public void setText(int messageResId) {
    this.messageResId = messageResId;
  }

  public void showAbove(View anchorView) {
    if (!showing) {
      final LayoutInflater inflater = activity.getLayoutInflater();
      View layout = inflater.inflate(R.layout.tooltip, null);
      layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      setView(layout);

      TextView textView = (TextView) layout.findViewById(R.id.text);
      textView.setText(messageResId);

      ImageView imageView = (ImageView) layout.findViewById(R.id.image);

      // setTranslationX exists only from Honeycomb on; otherwise the tail image is hidden and the
      // toast keeps its default position.
      if (anchorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // Keep tooltip onscreen and tip pointed at anchor.

        // Get anchor frame.
        int[] anchorLocation = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        Rect anchorFrame = new Rect(anchorLocation[0], anchorLocation[1],
            anchorLocation[0] + anchorView.getWidth(), anchorLocation[1] + anchorView.getHeight());
        int anchorHorzPadding =
            anchorView.getPaddingRight() + anchorView.getPaddingLeft();
        int anchorWidth = anchorView.getWidth() - anchorHorzPadding;

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int windowWidth = windowManager.getDefaultDisplay().getWidth();
        int windowHeight = windowManager.getDefaultDisplay().getHeight();

        Rect windowFrame = new Rect();
        anchorView.getWindowVisibleDisplayFrame(windowFrame);

        // Begin with preferred position at anchor's left.
        layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int layoutHorzPadding = imageView.getPaddingRight() + imageView.getPaddingLeft();
        int layoutWidth = imageView.getMeasuredWidth() - layoutHorzPadding;
        int layoutNaturalWidth = layout.getMeasuredWidth();
        int layoutClampedWidth = Math.min(windowWidth, layoutNaturalWidth);
        // This is how far a tooltip whose right edge lines up with the anchor's right edge would
        // run past the left edge of the screen.
        int overhangWidth = layoutClampedWidth - anchorFrame.right;
        overhangWidth = Math.max(0, overhangWidth);

        // Adjust layout offset from anchor position to keep tooltip on-screen.
        // Also center tip on anchor.
        int layoutTranslation = imageView.getPaddingRight() - anchorView.getPaddingRight()
            + (layoutWidth - anchorWidth) / 2 - overhangWidth;
        // With RIGHT gravity the x offset is measured from the right edge. Example: window 800,
        // anchor right 300, layout 400 gives overhang 100 and offset 400, so the layout spans 0 to
        // 400.
        int layoutOffsetX = windowWidth - anchorFrame.right - overhangWidth;
        // With BOTTOM gravity this puts the bottom of the toast at the top of the anchor.
        int layoutOffsetY = windowHeight - anchorFrame.top;
        // The tail is centred on the anchor and moved left by the overhang, so it still points at
        // the anchor after the layout has shifted right.
        imageView.setTranslationX(layoutTranslation);
        setGravity(Gravity.BOTTOM | Gravity.RIGHT, layoutOffsetX, layoutOffsetY);
      } else {
        imageView.setVisibility(View.GONE);
      }

      show();
    }
  }
  
  @Override
  public void cancel() {
    showing = false;
    super.cancel();
  }
  
  @Override
  public void show() {
    // Each call shows the toast again, and this keeps it on screen before the short toast times
    // out.
    super.show();
    if (!showing) {
      showing = true;
      final ToastTip tip = this;
      new CountDownTimer((duration - 2) * 1000, 1000) {
        public void onTick(long millisUntilFinished) {
          if (showing) {
            tip.show();
          }
        }
   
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
