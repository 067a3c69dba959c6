/*
 * Sends ACTION_SEARCH with the query "city" straight to SearchActivity, then polls the window
 * until its texts include an edition description and an article title from the server's results.
 * texts flattens the view tree depth first into the strings of every TextView it holds.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A search from the action bar shows the editions and articles the server finds. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

  @Test
  public void searchShowsMatchingEditionsAndArticles() {
    Device device = new Device().withAccount("search@example.com");
    Activity home = device.launch();

    Activity search = device.start(new Intent(Intent.ACTION_SEARCH)
        .setClass(home, SearchActivity.class).putExtra(SearchManager.QUERY, "city"));

    View list = search.getWindow().getDecorView();
    Screen.waitUntil(device, "the edition and the article found",
        () -> texts(list).contains("World and city news, updated every day.")
            && texts(list).contains("Morning briefing: the harbor and the budget"));
  }

  /** The texts the view shows. */
  private static List<String> texts(View view) {
    List<String> texts = new ArrayList<String>();
    // Views that are neither a TextView nor a group add nothing, and an empty group gives an empty
    // list.
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }
}
