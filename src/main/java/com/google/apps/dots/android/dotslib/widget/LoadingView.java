/*
 * Shows a full-size loading screen built from an inflated layout with a label, a skip button and
 * two spinners, one for light and one for dark backgrounds. setBackgroundColor asks
 * DotsDepend.colorHelper() whether the colour is dark, and on a change updateColors recolours the
 * text and updateSpinner picks the matching spinner. Touches the FrameLayout does not handle go to
 * a PagedWidgetListTouchListener, created only when the context is a DotsActivity. With fade-in
 * set, the view stays invisible and fades in after a short delay once attached; detaching cancels
 * a pending fade and hides both spinners.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;

/**
 * View for ongoing loading operations.
 */
public class LoadingView extends FrameLayout {
  private static final int SKIP_FADE_DURATION_MS = 200;
  /**
   * FADE_IN_DELAY goes to postDelayed, so it is in milliseconds: a fading view waits 200 ms after
   * attach, then fades over FADE_IN_DURATION.
   */
  private static final int FADE_IN_DELAY = 200;
  private static final int FADE_IN_DURATION = 200;

  private final TextView message;
  private final Button skip;
  private final View lightSpinner;
  private final View darkSpinner;
  private boolean showSkipButton;
  private boolean hideSpinner;
  /**
   * Starts false, and updateColors runs only when darkness flips, so giving a new view a light
   * colour keeps the inflated text colours.
   */
  private boolean backgroundIsDark;
  private boolean fadeIn;
  /**
   * Null when the context is not a DotsActivity or after disableActionBarToggle, and then
   * unhandled touches are simply reported as unhandled.
   */
  private PagedWidgetListTouchListener touchListener;
  private Runnable fadeInRunnable;

  public LoadingView(Context context) {
    this(context, null, 0);
  }

  public LoadingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LoadingView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inflate(context, R.layout.loading, this);
    // Fills the parent in both directions; LoadingViewBuilder.setLayoutParams can replace this
    // after construction.
    setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    message = (TextView) findViewById(R.id.label);
    skip = (Button) findViewById(R.id.skip);
    lightSpinner = findViewById(R.id.spinner);
    darkSpinner = findViewById(R.id.dark_spinner);

    if (context instanceof DotsActivity) {
      touchListener = new PagedWidgetListTouchListener((DotsActivity) context);
    }
  }

  public void disableActionBarToggle() {
    touchListener = null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean handled = super.onTouchEvent(ev);
    // The listener sees the event only when the FrameLayout's own handling returned false.
    if (!handled && touchListener != null) {
      handled = touchListener.onTouchEvent(ev);
    }
    return handled;
  }

  @Override
  public void setBackgroundColor(int color) {
    super.setBackgroundColor(color);
    boolean newBackgroundIsDark = DotsDepend.colorHelper().isDark(color);
    // For example, going from one dark colour to another dark colour changes nothing here.
    if (newBackgroundIsDark != backgroundIsDark) {
      backgroundIsDark = newBackgroundIsDark;
      updateColors();
    }
  }

  public void hideSpinner() {
    hideSpinner = true;
    updateSpinner();
  }

  public void hideMessage() {
    message.setVisibility(View.INVISIBLE);
  }

  /**
   * onAttachedToWindow reads fadeIn, so this must be called before attach for the delayed fade to
   * be scheduled.
   */
  public void setFadeIn(boolean fadeIn) {
    this.fadeIn = fadeIn;
    setVisibility(fadeIn ? View.INVISIBLE : View.VISIBLE);
  }

  public void setMessage(int stringResId) {
    setMessage(getResources().getString(stringResId));
  }

  public void setMessage(String text) {
    if (text == null) {
      message.setVisibility(View.INVISIBLE);
    } else {
      message.setText(text);
      message.setVisibility(View.VISIBLE);
    }
  }

  public void setShowSkipButton(boolean showSkip, boolean animated) {
    // Repeating the current state is a no-op, so no extra fade runs; the fade runs only when
    // animated and the view is shown.
    if (showSkipButton != showSkip) {
      showSkipButton = showSkip;
      skip.setVisibility(showSkip ? View.VISIBLE : View.INVISIBLE);
      if (animated && isShown()) {
        AnimationUtil.fade(skip, SKIP_FADE_DURATION_MS, showSkipButton ? AnimationUtil.FADE_IN : AnimationUtil.FADE_OUT, null);
      }
    }
  }

  public void setSkipListener(final OnClickListener skipListener) {
    if (skipListener == null) {
      skip.setOnClickListener(null);
    } else {
      this.skip.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Disabling before delegating blocks a second tap from reaching skipListener; nothing in
          // this class enables it again.
          skip.setEnabled(false);
          skipListener.onClick(v);
        }
      });
    }
  }

  private void updateSpinner() {
    // hideSpinner overrides the background check, hiding both spinners.
    if (hideSpinner) {
      lightSpinner.setVisibility(View.GONE);
      darkSpinner.setVisibility(View.GONE);
    } else if (backgroundIsDark) {
      lightSpinner.setVisibility(View.GONE);
      darkSpinner.setVisibility(View.VISIBLE);
    } else {
      lightSpinner.setVisibility(View.VISIBLE);
      darkSpinner.setVisibility(View.GONE);
    }
  }

  private void updateColors() {
    int textColor = getResources().getColor(
        backgroundIsDark ? R.color.loading_color_dark : R.color.loading_color_light);
    message.setTextColor(textColor);
    skip.setTextColor(textColor);
    updateSpinner();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (fadeIn) {
      fadeInRunnable = new Runnable() {
        @Override
        public void run() {
          // Clearing the field first keeps onDetachedFromWindow from removing a runnable that has
          // already run.
          fadeInRunnable = null;
          AnimationUtil.fade(LoadingView.this, FADE_IN_DURATION, AnimationUtil.FADE_IN, null);
        }
      };
      postDelayed(fadeInRunnable, FADE_IN_DELAY);
    }

    // Restores the right spinner after a detach hid both, and applies the current hideSpinner and
    // background state.
    updateSpinner();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (fadeInRunnable != null) {
      removeCallbacks(fadeInRunnable);
      fadeInRunnable = null;
    }

    // Also hide the spinners when detached.
    lightSpinner.setVisibility(View.GONE);
    darkSpinner.setVisibility(View.GONE);
    super.onDetachedFromWindow();
  }
}
