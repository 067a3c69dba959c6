package com.google.apps.dots.android.dotslib.widget.magazines;

import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.common.math.IntMath;

/**
 * A utility class which manages a state machine with a given number of states. 
 *
 */
public class StateSwitcher {
  public static final int STATE_NONE = -1;
  
  public final int stateCount;
  public final boolean loopAround;
  
  // The currently selected state.
  public int state = STATE_NONE;
  
  public StateSwitcher(int initialState, int stateCount, boolean loopAround) {
    // Negative counts become 0. skipTo then does nothing and state stays STATE_NONE.
    this.stateCount = Math.max(0, stateCount);
    this.loopAround = loopAround;
    skipTo(initialState);
  }
  
  public void skipTo(int nextState) {
    if (stateCount > 0) {
      if (loopAround) {
        // IntMath.mod is never negative, e.g. -1 with 4 states gives 3. Without looping, values
        // clamp to [0, stateCount - 1].
        state = IntMath.mod(nextState, stateCount);
      } else {
        state = DotsMathUtil.clamp(nextState, 0, stateCount - 1);
      }
    }
  }
  
  public void skipBy(int step) {
    skipTo(state + step);
  }
}
