/*
 * Starts the tutorial through Device and walks its paged image list one page at a time. After each
 * jump it lets the device run, then checks which drawable resource the current page shows.
 */
package com.google.apps.dots.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tutorial pages, from the first to the last. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

  @Test
  public void showsItsPages() {
    Device device = new Device();
    Activity tutorial = device.start(
        new Intent().setClass(RuntimeEnvironment.getApplication(), TutorialActivity.class));
    PagedWidgetList pages = tutorial.findViewById(R.id.tutorialImages);
    int[] images = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3,
        R.drawable.tutorial_4, R.drawable.tutorial_5};
    for (int page = 0; page < images.length; page++) {
      // Each page is set by a direct jump, with 0 as the first argument every time. The device
      // then runs, so the view read next is the one the list has settled on.
      pages.jumpToPosition(0, page);
      device.runUntilQuiet(1000);
      // The shadow records the resource id the drawable was created from, so index 2 must show
      // tutorial_3.
      assertEquals(images[page], shadowOf(((ImageView) pages.getCurrentView()).getDrawable())
          .getCreatedFromResId());
    }
  }
}
