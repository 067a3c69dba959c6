/*
 * A two-call contract: the view writes what it wants kept into the bundle, then reads it back
 * after re-creation.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.os.Bundle;

/**
 * A view that keeps part of its state across activity re-creation, through the activity's saved
 * instance state.
 */
public interface Restorable {
  void saveInstanceState(Bundle outState);

  /** The bundle may be null, when there is no saved state. */
  void restoreInstanceState(Bundle inState);
}
