/*
 * Walks the app through an online launch, an offline relaunch, going to the background, the
 * 20-second mark and reopening, and after each step reads the sync manager's global pendingSync
 * through pending(). Time moves only through idleFor on the main looper, so the state is checked
 * at exactly 19 and then 20 seconds after pressHome.
 */
package com.google.apps.dots.android.dotslib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.util.SyncManager.PendingSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A background sync waiting for the network is dropped once the app has been hidden
 * for 20 seconds, and asked for again when the app comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class DotsApplicationTest {

  @Test
  public void hiddenAppDropsItsPendingBackgroundSyncAndAsksAgainOnReturn() {
    Device device = new Device().withAccount("hidden@example.com");
    // The first launch runs online, so the offline launch that follows is a later start of a
    // signed-in app.
    device.launch();
    // Offline, a later start's background sync waits for the network.
    ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(network).setActiveNetworkInfo(null);
    device.launch();
    assertEquals(PendingSync.FULL_BACKGROUND, pending());

    device.pressHome();
    // At 19 seconds the sync is still pending; the next idleFor brings the total to 19 + 1 = 20
    // seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
    assertEquals(PendingSync.FULL_BACKGROUND, pending());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // The sync service carries out the cancel.
    device.runUntilQuiet(10_000);
    assertEquals(PendingSync.NONE, pending());

    device.reopen();
    assertEquals(PendingSync.FULL_BACKGROUND, pending());
  }

  private static PendingSync pending() {
    // Reads the current global state without waiting, so callers run the device first.
    return DotsDepend.syncManager().getGlobalState().pendingSync;
  }
}
