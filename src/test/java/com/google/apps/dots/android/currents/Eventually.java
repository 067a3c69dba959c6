package com.google.apps.dots.android.currents;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Waits for what the app finishes in the background after the device is quiet (a sync's later
 * requests): runs the device until the condition holds, failing after 20 seconds.
 */
public final class Eventually {
  private Eventually() {}

  public static void until(Device device, String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
      device.runUntilQuiet(100);
    }
  }
}
