/*
 * Hides the action bar automatically 3000 ms after it is shown, using one Runnable posted on
 * asyncHelper. showChromeBar cancels any pending hide and schedules a new one, while hiding, or
 * showing through showChromeBarNow, cancels it without rescheduling.
 */
package com.google.apps.dots.android.dotslib.activity;

/**
 * DotsActivity with the ability to autohide the action bar after some time.
 */
public class AutohidingChromeDotsActivity extends DotsActivity {

  private static final int ACTION_BAR_OFF_DELAY_TIME = 3000; // ms
  private final Runnable hideChromeRunnable = new Runnable () {

    @Override
    public void run() {
      // A scheduled hide is skipped if this window is not active when it fires.
      if (AutohidingChromeDotsActivity.this.getWindow().isActive()) {
        hideChromeBar();
      }
    }

  };

  protected void cancelHideChrome() {
    asyncHelper.removeCallbacks(hideChromeRunnable);
  }

  protected void hideChromeSoon() {
    asyncHelper.postDelayed(hideChromeRunnable, ACTION_BAR_OFF_DELAY_TIME);
  }

  protected void showChromeBarNow() {
    super.showChromeBar();
    cancelHideChrome();
  }

  protected void hideChromeBarNow() {
    super.hideChromeBar();
    cancelHideChrome();
  }

  @Override
  public void showChromeBar() {
    showChromeBarNow();
    // showChromeBarNow has just removed any pending hide, so repeated calls restart the countdown
    // instead of stacking hides.
    asyncHelper.postDelayed(hideChromeRunnable, ACTION_BAR_OFF_DELAY_TIME);
  }

  @Override
  public void hideChromeBar() {
    hideChromeBarNow();
  }

}
