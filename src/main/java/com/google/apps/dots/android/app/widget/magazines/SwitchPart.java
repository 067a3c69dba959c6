/*
 * Holds the current index of a multi-state switch and registers event callbacks that change it,
 * either by jumping to an absolute state or by moving by an offset. Each change dispatches
 * SWITCH_OFF for the old state and then SWITCH_ON for the new one. With no part id, no callbacks
 * are registered and the state never changes.
 */
package com.google.apps.dots.android.app.widget.magazines;

import android.net.Uri;

import com.google.apps.dots.android.app.util.DotsMathUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.common.math.IntMath;
import com.google.protos.dots.DotsNativeBody;

/**
 * Tracks the current state of a switch part and handles its skip events.
 */
public class SwitchPart {
  private final int stateCount;
  private int state;
  private final boolean loopAround;

  public SwitchPart(DotsNativeBody.NativeBodyPart switchPart, NativeBodyContext nbContext) {
    // Keeps at least one state, so the clamp range 0..stateCount-1 is never empty.
    stateCount = Math.max(1, switchPart.getSwitchDetails().getStateCount());
    state = DotsMathUtil.clamp(switchPart.getSwitchDetails().getInitialState(), 0, stateCount - 1);
    loopAround = switchPart.getSwitchDetails().getLoopAround();
    String partId = switchPart.getPartId();
    if (!Strings.isNullOrEmpty(partId)) {
      configureEvents(partId, nbContext.getEventDispatcher());
    }
  }

  private void configureEvents(final String partId, final EventDispatcher eventDispatcher) {
    // Configure absolute skips
    for (int i = 0; i < stateCount; i++) {
      final int index = i;
      eventDispatcher.addCallback(EventCode.SWITCH_DO_SKIP_TO.forPart(partId, index),
          new EventDispatcher.EventCallback() {
            @Override
            public void onEvent(Uri eventUri) {
              eventDispatcher.dispatch(EventCode.SWITCH_OFF.forPart(partId, state));
              state = index;
              eventDispatcher.dispatch(EventCode.SWITCH_ON.forPart(partId, state));
            }
          });
    }
    // Configure relative skips
    for (int i = -(stateCount - 1); i < stateCount; i++) {
      final int offset = i;
      eventDispatcher.addCallback(EventCode.SWITCH_DO_SKIP_BY.forPart(partId, offset),
          new EventDispatcher.EventCallback() {
            @Override
            public void onEvent(Uri eventUri) {
              eventDispatcher.dispatch(EventCode.SWITCH_OFF.forPart(partId, state));
              state += offset;
              if (loopAround) {
                // Example with 4 states: from state 3, offset 2 gives 1 when looping and stays at
                // 3 when clamped.
                state = IntMath.mod(state, stateCount);
              } else {
                state = DotsMathUtil.clamp(state, 0, stateCount - 1);
              }
              eventDispatcher.dispatch(EventCode.SWITCH_ON.forPart(partId, state));
            }
          });
    }
  }
}
