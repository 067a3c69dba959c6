/*
 * Starts MagazinesHomeActivity after a synced launch and waits until the widget's app list has
 * entries. The contrast test draws the whole decor view into a bitmap and checks every pixel of
 * its bottom row. The other two tests share homeWithIssues: one removes the widget from its parent
 * and adds it back, the other signs out while the activity is in the background and reopens it.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Magazines home's carousel writes the issue names in white: what is behind them is dark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazinesHomeActivityTest {

  @Test
  public void carouselIsDarkBehindItsWhiteIssueNames() {
    Device device = new Device().withAccount("magazines@example.com");
    Screen.launchSynced(device);
    Activity home = device.start(new Intent().setClass(device.top(), MagazinesHomeActivity.class)
        .putExtra("magazinesHomeWidget_DisplayedView", 3));
    final MagazinesHomeWidget widget = home.findViewById(R.id.magazinesHomeWidget);
    // The null check comes first because the list is null until it is loaded.
    Screen.waitUntil(device, "issues", () -> widget.getAppList() != null
        && !widget.getAppList().getEntries().isEmpty());

    View root = home.getWindow().getDecorView();
    // Sized to the laid-out root; a root of zero width or height would make createBitmap throw.
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(screen));
    // The bottom row, below the issue names, is the carousel's background. White text on it has a
    // contrast of at least 4.5:1 up to a luminance of 0.18.
    for (int x = 0; x < screen.getWidth(); x++) {
      // The bottom row is at y = height - 1.
      int pixel = screen.getPixel(x, screen.getHeight() - 1);
      // Contrast of white against luminance L is 1.05 / (L + 0.05); at L = 0.18 that is 1.05 /
      // 0.23, about 4.57. A failing pixel is reported as its ARGB hex value.
      assertTrue(Integer.toHexString(pixel), Color.luminance(pixel) < 0.18f);
    }
  }

  /** Starts magazines home and runs it until its list of issues is loaded. */
  private static MagazinesHomeWidget homeWithIssues(Device device) {
    Screen.launchSynced(device);
    Activity home = device.start(new Intent().setClass(device.top(), MagazinesHomeActivity.class));
    final MagazinesHomeWidget widget = home.findViewById(R.id.magazinesHomeWidget);
    Screen.waitUntil(device, "issues", () -> widget.getAppList() != null
        && !widget.getAppList().getEntries().isEmpty());
    return widget;
  }

  @Test
  public void homeWidgetCanBeAttachedAgain() {
    Device device = new Device().withAccount("magazines@example.com");
    MagazinesHomeWidget widget = homeWithIssues(device);
    ViewGroup parent = (ViewGroup) widget.getParent();
    // Removing the widget and adding it back to the same parent puts it through a detach and an
    // attach.
    parent.removeView(widget);
    parent.addView(widget);
    device.runUntilQuiet(1000);
    // The entries loaded before the detach must still be there once the widget is attached again.
    assertFalse(widget.getAppList().getEntries().isEmpty());
  }

  @Test
  public void homeResumesAfterSignOutWhileInBackground() {
    Device device = new Device().withAccount("magazines@example.com");
    homeWithIssues(device);
    device.pressHome();
    // With no account set while the activity is paused, the test passes only if reopening and
    // running the device do not throw; it makes no assertion.
    DotsDepend.prefs().setAccount(null);
    device.reopen();
    device.runUntilQuiet(1000);
  }
}
