/*
 * Exercises home on a simulated device: unsubscribing the edition chosen in the category menu, and
 * the audio bar's show and hide. Views are found by walking the decor view's tree, and after each
 * action the device's queued work runs so the server call and the database update finish before
 * the waits check them.
 */
package com.google.apps.dots.android.currents.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.AudioControlBar;
import com.google.apps.dots.stubs.server.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

/** Unsubscribing from the edition shown at home reaches the server and the app's library. */
@RunWith(RobolectricTestRunner.class)
public class CurrentsHomeActivityTest {

  @Test
  public void unsubscribeMenuRemovesTheEditionOnTheServerAndInTheApp() {
    Device device = new Device().withAccount("unsubscribe@example.com");
    Activity home = device.launch();
    Account account = TestCurrentsApplication.server().account("unsubscribe@example.com");
    // Read before the unsubscribe; its first entry is the subscription the account should still
    // have afterwards.
    List<String> families = account.subscriptions();

    CurrentsHomeCategoryMenu menu = find(home.getWindow().getDecorView(),
        CurrentsHomeCategoryMenu.class, null);
    // Groups are expanded so their child rows are created and Tech Review can be found among them.
    for (int group = 0; group < menu.getExpandableListAdapter().getGroupCount(); group++) {
      menu.expandGroup(group);
    }
    device.runUntilQuiet(10_000);
    View techReview = find(menu, TextView.class, "Tech Review");
    // performItemClick needs the menu's own child row, so the climb starts at the matching text
    // view and stops once the view's parent is the menu itself.
    while (techReview.getParent() != menu) {
      techReview = (View) techReview.getParent();
    }
    menu.performItemClick(techReview, menu.getPositionForView(techReview), 0);
    device.runUntilQuiet(10_000);
    // Picks unsubscribe from the options menu; the app then asks for confirmation in an alert
    // dialog.
    shadowOf(home).clickMenuItem(R.id.menu_unsubscribe);
    // Confirming with the positive button is what sends the unsubscribe.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    device.runUntilQuiet(10_000);

    // With Tech Review removed, only the first of the account's subscriptions should remain, both
    // on the server and in the app.
    List<String> kept = families.subList(0, 1);
    Screen.waitUntil(device, "the removal on the server and in the app",
        () -> account.subscriptions().equals(kept) && Screen.subscriptions().equals(kept));
  }

  @Test
  public void audioBarShownAgainWhileHidingStaysShown() {
    Activity home = new Device().withAccount("audio@example.com").launch();
    AudioControlBar bar = find(home.getWindow().getDecorView(), AudioControlBar.class, null);
    // Frames are held, so the hide is still running when the bar is shown again.
    ShadowChoreographer.setPaused(true);
    bar.show();
    bar.hide();
    // Runs the main looper 50 ms ahead so anything the hide posted for that time has run before
    // the bar is shown again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    bar.show();
    // The bar must stay visible, even though the hide started before the second show was not
    // allowed to finish.
    assertEquals(View.VISIBLE, bar.getVisibility());
  }

  /** The first view of the type, and with the text if given, in the view's tree. */
  private static <T extends View> T find(View view, Class<T> type, String text) {
    if (type.isInstance(view)
        && (text == null || text.equals(((TextView) view).getText().toString()))) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type, text);
        if (found != null) {
          return found;
        }
      }
    }
    // Null when nothing in the subtree matches; the callers above then get a null and fail at
    // their next use of it.
    return null;
  }

}
