/*
 * Fires a TIMER_ON_TIME event for a part a set delay after a TIMER_DO_START event arrives for it.
 * A pending firing is cancelled by TIMER_DO_CANCEL. A part with a null or empty id registers no
 * callbacks, so triggerEvent stays null.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.net.Uri;
import android.os.Handler;

import com.google.apps.dots.android.app.util.DelayedRunnable;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;

public class TimerPart {
  private static final int MIN_DELAY_MILLIS = 5;
  private DelayedRunnable triggerEvent;
  private final int delayMillis;

  public TimerPart(DotsNativeBody.NativeBodyPart timerPart, NativeBodyContext nbContext) {
    // The delay is clamped to at least 5 ms, so a configured 0 becomes 5.
    delayMillis = Math.max(MIN_DELAY_MILLIS, timerPart.getTimerDetails().getDelayMillis());
    final String partId = timerPart.getPartId();
    if (!Strings.isNullOrEmpty(partId)) {
      // Need to watch events
      EventDispatcher eventDispatcher = nbContext.getEventDispatcher();
      configureEvents(partId, eventDispatcher);
    }
  }

  private void configureEvents(final String partId, final EventDispatcher eventDispatcher) {
    // new Handler() binds to the Looper of the constructing thread, so the event is dispatched on
    // that thread.
    triggerEvent = new DelayedRunnable(new Handler(), new Runnable() {
      @Override
      public void run() {
        eventDispatcher.dispatch(EventCode.TIMER_ON_TIME.forPart(partId));
      }
    });

    eventDispatcher.addCallback(EventCode.TIMER_DO_CANCEL.forPart(partId),
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri event) {
        triggerEvent.cancel();
      }
    });
    eventDispatcher.addCallback(EventCode.TIMER_DO_START.forPart(partId),
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri event) {
        // Each start posts the firing again after delayMillis.
        triggerEvent.postDelayed(delayMillis, 3);
      }
    });
  }
}
