/*
 * Shows one child view per state of a flipper part and switches between them when skip-to or
 * skip-by events arrive for its part id. Transitions are queued and run one at a time. Each one
 * waits until its target child has loaded, fades the old child out and the new one in, and
 * announces off and on events. The next queued transition starts only after the fade-in ends.
 * Child views come from a ListAdapter and are cached per state. cleanup prunes them down to the
 * current state plus states named near the head of the queue.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListAdapter;

import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsNativeBody;

import java.util.LinkedList;

/**
 * View-side implementation of a flipper.
 */
public class FlipperPartView extends FramePartView {
  /**
   * When true, a transition pauses until its target child, if it is a NativeWidget, reports load
   * complete; onLoadComplete lifts the pause.
   */
  private final boolean waitUntilLoaded = true;
  private final boolean enqueueTransitions = true;
  /**
   * cleanup prunes states farther than this from the current state, counting around the ends when
   * looping; zero keeps only the current state.
   */
  private final int adjacentStateWindow = 0;
  /**
   * How many transitions at the head of the queue keep their target states in the hierarchy during
   * cleanup.
   */
  private final int upcomingStateWindow = 3;

  private boolean isLoaded;

  // The eventScope is used to allow us to clean up callbacks.
  private final EventDispatcher.EventScope eventScope;
  private final String partId;
  private final StateSwitcher switcher;
  private final LinkedList<Transition> pendingTransitions = Lists.newLinkedList();
  /**
   * A null entry records that no view was obtained for that state, so the adapter is not asked for
   * it again.
   */
  private final SparseArray<View> stateViews = new SparseArray<View>();

  private ListAdapter partAdapter;
  private Transition currentTransition;
  /**
   * Set from the start of a transition until its fade-in ends, and while it waits on a load;
   * processPendingTransitions does nothing while it is set.
   */
  private boolean blockNextTransition;
  private boolean wasCurrentTransitionBlockedOnLoad;
  private int currentState;
  private int oldState;
  private boolean isDestroyed;

  public FlipperPartView(Context context, NativeBodyContext nbContext, EventDispatcher.EventScope eventScope,
      DotsNativeBody.NativeBodyPart flipperPart) {
    super(context, nbContext);
    DotsNativeBody.FlipperDetails details = flipperPart.getFlipperDetails();
    this.switcher = new StateSwitcher(details.getInitialState(), flipperPart.getChildrenCount(),
        details.getLoopAround());
    this.eventScope = eventScope;

    // An empty flipper is considered loaded
    if (switcher.stateCount == 0) {
      isLoaded = true;
    }

    partId = flipperPart.getPartId();
    if (!Strings.isNullOrEmpty(partId)) {
      // Events are addressed by part id, so a flipper without one registers no callbacks and
      // cannot be switched by events.
      configureEvents(nbContext.getEventDispatcher());
    }
  }

  public void setPartAdapter(ListAdapter partAdapter) {
    this.partAdapter = partAdapter;
    if (switcher.stateCount > 0) {
      // State views need the adapter, so they are first built here: cleanup creates the initial
      // state's view visible.
      currentState = switcher.state;
      cleanup();
    }
  }

  @Override
  public boolean isLoadComplete() {
    isLoaded = isLoaded || super.isLoadComplete();
    return isLoaded;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // After detach, getStateView stops asking the adapter and caches null for any state not yet
    // built.
    isDestroyed = true;
  }

  /**
   * A transitioning between states.
   */
  private static class Transition {
    public final int state;
    public final int animationMillis;

    public Transition(int state, int animationMillis) {
      this.state = state;
      this.animationMillis = animationMillis;
    }
  }

  private int getAnimationMillis(Uri uri) {
    // The dispatcher matches with the query stripped but hands callbacks the full URI, so this
    // parameter survives; if it is missing the switch is instant.
    Integer millis = UriUtil.getIntQueryParameterQuietly(uri, "animationMillis");
    return millis != null ? millis : 0;
  }

  private void configureEvents(EventDispatcher eventDispatcher) {
    for (int i = 0; i < switcher.stateCount; i++) {
      final int index = i;
      eventDispatcher.addCallback(EventCode.FLIPPER_DO_SKIP_TO.forPart(partId, index), eventScope,
          new EventDispatcher.EventCallback() {
            public void onEvent(Uri fullUri) {
              switcher.skipTo(index);
              doTransition(new Transition(switcher.state, getAnimationMillis(fullUri)));
            }
          });
    }
    // One skip-by callback for each possible delta; with 3 states that is deltas -2 to 2, five
    // callbacks.
    for (int i = -(switcher.stateCount - 1); i < switcher.stateCount; i++) {
      final int delta = i;
      eventDispatcher.addCallback(EventCode.FLIPPER_DO_SKIP_BY.forPart(partId, delta), eventScope,
          new EventDispatcher.EventCallback() {
            public void onEvent(Uri fullUri) {
              switcher.skipBy(delta);
              doTransition(new Transition(switcher.state, getAnimationMillis(fullUri)));
            }
          });
    }
  }

  private View getStateView(int state, boolean initiallyVisible) {
    View view = null;
    int index = stateViews.indexOfKey(state);
    if (index < 0) {
      if (!isDestroyed) {
        view = partAdapter.getView(state, null, this);
      }
      stateViews.put(state, view);
      if (view != null) {
        addView(view);
        // Visibility is set only when the view is first created; a cached view keeps whatever
        // visibility it has.
        view.setVisibility(initiallyVisible ? View.VISIBLE : View.INVISIBLE);
      }
    } else {
      view = stateViews.valueAt(index);
    }
    return view;
  }

  private void doTransition(Transition transition) {
    pendingTransitions.addLast(transition);
    processPendingTransitions();
  }

  private void processPendingTransitions() {
    if (blockNextTransition) {
      return;
    }
    Transition transition;
    while (!pendingTransitions.isEmpty()) {
      transition = pendingTransitions.removeFirst();
      // Transitions to the state already shown are dropped, so the loop moves on to the first one
      // that changes state.
      if (transition.state != currentState) {
        currentTransition = transition;
        oldState = currentState;
        currentState = currentTransition.state;
        // Ensure there's a child for the transition and get it into the view hierarchy.
        getStateView(currentState, false);
        blockNextTransition = wasCurrentTransitionBlockedOnLoad = isCurrentTransitionBlockedOnLoad();
        if (!wasCurrentTransitionBlockedOnLoad) {
          proceedWithCurrentTransition();
        }
        // Only one transition starts per call; the rest wait for unblockAndProcessPendingRunnable.
        return;
      }
    }
  }

  private boolean isCurrentChildLoading() {
    View child = getStateView(currentState, false);
    // A missing view, or one that is not a NativeWidget, never blocks a transition.
    return child instanceof NativeWidget && !((NativeWidget) child).isLoadComplete();
  }

  private boolean isCurrentTransitionBlockedOnLoad() {
    return waitUntilLoaded && isCurrentChildLoading();
  }

  @Override
  public void onLoadComplete() {
    super.onLoadComplete();
    if (switcher.stateCount > 0) {
      if (wasCurrentTransitionBlockedOnLoad) {
        // Rechecked against the current child, so the transition goes ahead only once that child
        // reports complete.
        wasCurrentTransitionBlockedOnLoad = isCurrentTransitionBlockedOnLoad();
        if (!wasCurrentTransitionBlockedOnLoad) {
          proceedWithCurrentTransition();
        }
      }
    }
  }

  private void proceedWithCurrentTransition() {
    Preconditions.checkState(!wasCurrentTransitionBlockedOnLoad);
    View oldChild = getStateView(oldState, false);
    if (oldChild != null) {
      AnimationUtil.fade(oldChild, currentTransition.animationMillis, AnimationUtil.FADE_OUT, new Runnable() {
        @Override
        public void run() {
          cleanup();
        }
      });
    } else {
      cleanup();
    }

    // Set before the events below are dispatched, so a handler that triggers another transition
    // only enqueues it.
    blockNextTransition = true;

    if (!Strings.isNullOrEmpty(partId)) {
      EventDispatcher eventDispatcher = nbContext.getEventDispatcher();
      eventDispatcher.dispatch(EventCode.FLIPPER_OFF.forPart(partId, oldState));
      eventDispatcher.dispatch(EventCode.FLIPPER_ON.forPart(partId, currentState));
    }
    View child = getStateView(currentState, false);
    if (child != null) {
      child.bringToFront();

      AnimationUtil.fade(child, currentTransition.animationMillis, AnimationUtil.FADE_IN, unblockAndProcessPendingRunnable);
    } else {
      // With no view to fade in, the same delay is kept so queued transitions keep their pacing.
      postDelayed(unblockAndProcessPendingRunnable, currentTransition.animationMillis);
    }
  }

  private final Runnable unblockAndProcessPendingRunnable = new Runnable() {
    @Override
    public void run() {
      blockNextTransition = false;
      processPendingTransitions();
    }
  };

  private int distanceToCurrentState(int state) {
    int d = Math.abs(currentState - state);
    if (switcher.loopAround) {
      // Example: 5 states, current 0, state 4 gives d = 4, and looping shortens it to min(4, 1) =
      // 1.
      d = Math.min(d, switcher.stateCount - d);
    }
    return d;
  }

  private boolean isStateUpcoming(int state) {
    for (int i = 0; i < upcomingStateWindow && i < pendingTransitions.size(); i++) {
      if (pendingTransitions.get(i).state == state) {
        return true;
      }
    }
    return false;
  }

  private void cleanup() {
    // Leave at least the current state in the view hierarchy
    for (int i = 0; i < switcher.stateCount; i++) {
      int d = distanceToCurrentState(i);
      if (d > adjacentStateWindow && !isStateUpcoming(i)) {
        View child = stateViews.get(i);
        // A child that is still visible stays in place even outside the window.
        if (child != null && child.getVisibility() != View.VISIBLE) {
          removeView(child);
          stateViews.remove(i);
        }
      } else {
        // States in the window or upcoming get a view if they lack one; only the current state
        // starts visible.
        getStateView(i, d == 0);
      }
    }
  }
}
