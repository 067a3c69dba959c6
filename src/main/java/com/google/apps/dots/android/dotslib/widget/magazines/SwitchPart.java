package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;

import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody;

/** Part model that switches between a fixed number of states in response to events. */
public class SwitchPart extends PartModel {

  private final StateSwitcher switcher;

  public SwitchPart(DotsNativeBody.NativeBodyPart switchPart) {
    DotsNativeBody.SwitchDetails switchDetails = switchPart.getSwitchDetails();
    switcher = new StateSwitcher(
        switchDetails.getInitialState(),
        switchDetails.getStateCount(),
        switchDetails.getLoopAround());
  }

  @Override
  public void onConfigureEvents(NativeBodyContext nbContext,
      EventDispatcher.EventScope eventScope, DotsNativeBody.NativeBodyPart part) {
    final String partId = part.getPartId();
    final EventDispatcher eventDispatcher = nbContext.getEventDispatcher();
    // One SKIP_TO callback for each valid state index, from 0 to stateCount - 1.
    for (int state = 0; state < switcher.stateCount; state++) {
      final int nextState = state;
      eventDispatcher.addCallback(EventCode.SWITCH_DO_SKIP_TO.forPart(partId, nextState),
          eventScope,
          new EventDispatcher.EventCallback() {
            // OFF is sent with the old state before the change, and ON with the resulting state.
            // If the target equals the current state, both still fire for that same state.
            @Override
            public void onEvent(Uri event) {
              // Broadcast the turn-off event for the current state.
              eventDispatcher.dispatch(EventCode.SWITCH_OFF
                  .forPart(partId, switcher.state));

              // Update the state switcher to the next state.
              switcher.skipTo(nextState);

              // Broadcast the turn-on event for the next state.
              eventDispatcher.dispatch(EventCode.SWITCH_ON
                  .forPart(partId, switcher.state));
            }
          });
    }
    // Registers every delta from -(n - 1) to n - 1, e.g. -3..3 for 4 states. Larger steps get no
    // callback. With 0 states neither loop runs.
    for (int step = -(switcher.stateCount - 1); step < switcher.stateCount; step++) {
      final int delta = step;
      eventDispatcher.addCallback(EventCode.SWITCH_DO_SKIP_BY.forPart(partId, step),
          eventScope,
          new EventDispatcher.EventCallback() {
            // Same OFF-then-ON order as above. A clamped skip past either end sends OFF and ON for
            // the end state.
            @Override
            public void onEvent(Uri event) {
              // Broadcast the turn-off event for the current state.
              eventDispatcher.dispatch(EventCode.SWITCH_OFF
                  .forPart(partId, switcher.state));

              // Update the state switcher to the next state.
              switcher.skipBy(delta);

              // Broadcast the turn-on event for the next state.
              eventDispatcher.dispatch(EventCode.SWITCH_ON
                  .forPart(partId, switcher.state));
            }
          });
    }
  }
}
