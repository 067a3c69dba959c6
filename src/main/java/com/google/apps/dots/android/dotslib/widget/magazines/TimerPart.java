/*
 * Fires a TIMER_ON_TIME event for one part after a fixed delay once a TIMER_DO_START event arrives
 * for it, and drops the pending firing on TIMER_DO_CANCEL. onConfigureEvents must run before
 * either event can act, because it creates the delayed runnable and registers both callbacks in
 * the given event scope.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody;

public class TimerPart extends PartModel {

  private static final int MIN_DELAY_MILLIS = 5;

  private DelayedRunnable triggerEvent;
  private final int delayMillis;

  public TimerPart(DotsNativeBody.NativeBodyPart timerPart) {
    // Delays below 5 ms are raised to 5; for example, a configured 0 gives 5 ms.
    delayMillis = Math.max(MIN_DELAY_MILLIS, timerPart.getTimerDetails().getDelayMillis());
  }

  @Override
  public void onConfigureEvents(final NativeBodyContext nbContext,
      EventDispatcher.EventScope eventScope,
      DotsNativeBody.NativeBodyPart part) {
    final String partId = part.getPartId();

    final EventDispatcher eventDispatcher = nbContext.getEventDispatcher();

    // new Handler() binds to the looper of the thread that runs onConfigureEvents, so the timer
    // event is dispatched on that thread.
    triggerEvent = new DelayedRunnable(new Handler(), new Runnable() {
      @Override
      public void run() {
        eventDispatcher.dispatch(EventCode.TIMER_ON_TIME.forPart(partId));
      }
    });

    eventDispatcher.addCallback(
        EventCode.TIMER_DO_CANCEL.forPart(partId),
        eventScope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri eventCode) {
            triggerEvent.cancel();
          }
        });

    eventDispatcher.addCallback(
        EventCode.TIMER_DO_START.forPart(partId),
        eventScope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri eventCode) {
            triggerEvent.postDelayed(delayMillis, 3);
          }
        });
  }

}
