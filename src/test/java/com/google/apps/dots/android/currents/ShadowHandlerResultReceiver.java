/*
 * Intercepts every ResultReceiver.send in Robolectric tests and routes it through a reflector that
 * runs the framework's own send body, so delivery follows the real class's handler logic.
 */
package com.google.apps.dots.android.currents;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Delivers a ResultReceiver's results as a device does: posted to the receiver's handler when it
 * has one. Robolectric's own shadow calls onReceiveResult at once on the sending thread (for the
 * app's sync results, a sync thread).
 */
@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {
  @RealObject private ResultReceiver realReceiver;

  @Implementation
  protected void send(int resultCode, Bundle resultData) {
    // The @Direct reflector calls the real method body; calling realReceiver.send here would be
    // caught by this same shadow again and recurse without end.
    reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
  }

  /**
   * Robolectric generates this interface's implementation at run time, binding each method to the
   * ResultReceiver member of the same signature.
   */
  @ForType(ResultReceiver.class)
  interface ResultReceiverReflector {
    @Direct
    void send(int resultCode, Bundle resultData);
  }
}
