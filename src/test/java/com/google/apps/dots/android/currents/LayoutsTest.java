/*
 * Launches the signed-in app to borrow home's inflater. It then inflates every file in the source
 * layout directory into a fresh parent, collecting runtime failures so one run reports every
 * broken layout.
 */
package com.google.apps.dots.android.currents;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.apps.currentsdev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app inflates, with the views and resources it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

  @Test
  public void everyLayoutInflates() throws Exception {
    Activity home = new Device().withAccount("layouts@example.com").launch();
    LayoutInflater inflater = home.getLayoutInflater();
    List<String> failed = new ArrayList<String>();
    // The path is relative to the working directory, so the test must run from the module root.
    // Each file name without ".xml" is read as the R.layout field of that name by reflection.
    for (String file : new File("src/main/res/layout").list()) {
      String name = file.replace(".xml", "");
      // Home's own layout holds its fragment, which only home hosts; home's start inflates it.
      if (name.equals("currents_home_activity")) {
        continue;
      }
      Field id = R.layout.class.getField(name);
      try {
        inflater.inflate(id.getInt(null), new FrameLayout(home), true);
      } catch (RuntimeException e) {
        failed.add(name + ": " + e);
      }
    }
    // Comparing with an empty list puts every collected failure in the assertion message.
    assertEquals(new ArrayList<String>(), failed);
  }
}
