/*
 * Walks an activity's decor view tree depth-first, skipping any view that is hidden or has no
 * visible area on screen, to read texts, find views by type or exact trimmed text, and tap them.
 * The waiting helpers run Device.runUntilQuiet in 100 ms slices until a condition holds. After 20
 * seconds they fail with the texts on screen. launchSynced underlies openSidebar and waits until
 * the sync manager reports no sync running and none pending.
 */
package com.google.apps.dots.android.currents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.SyncManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads what an activity shows and taps it as a user would. */
public final class Screen {
  private Screen() {}

  /** Whether the view is shown and at least partly on the screen (not on a pager's side page). */
  private static boolean onScreen(View view) {
    // getGlobalVisibleRect is false when the view is clipped away entirely, as a pager's side page
    // laid out off screen is. isShown also requires every ancestor to be visible.
    return view.isShown() && view.getGlobalVisibleRect(new Rect());
  }

  /** The texts of the text views on the screen, trimmed, in layout order. */
  public static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<String>();
    collectTexts(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  private static void collectTexts(View view, List<String> texts) {
    // Returning here skips the whole subtree, so a child of an off-screen parent is never read.
    if (!onScreen(view)) {
      return;
    }
    // Subclasses of TextView, such as buttons, are read too.
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString().trim());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectTexts(group.getChildAt(i), texts);
      }
    }
  }

  /** The first view of the given type on the screen, or null. */
  public static <T extends View> T find(Activity activity, Class<T> type) {
    return find(activity.getWindow().getDecorView(), type);
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (!onScreen(view)) {
      return null;
    }
    // A match is returned before its children are searched, so an outer match wins over one nested
    // inside it.
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The text view on the screen whose trimmed text is {@code text}; fails if there is none. */
  public static TextView withText(Activity activity, String text) {
    TextView found = withText(activity.getWindow().getDecorView(), text);
    if (found == null) {
      // The message lists the texts that were on screen, to show what the wanted text was missing
      // from.
      throw new AssertionError("No \"" + text + "\" in " + texts(activity));
    }
    return found;
  }

  private static TextView withText(View view, String text) {
    if (!onScreen(view)) {
      return null;
    }
    if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        TextView found = withText(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Runs the device until the top activity shows {@code text} (what it loads in the background
   * can come after the device is quiet); fails after 20 seconds.
   */
  public static Activity waitFor(final Device device, final String text) {
    waitUntil(device, "\"" + text + "\"", new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        // device.top() is read again on each check, so the text may appear on an activity started
        // after waitFor was called.
        return withText(device.top().getWindow().getDecorView(), text) != null;
      }
    });
    return device.top();
  }

  /** Launches the app as {@link Device#launch} does and runs it until its first sync is done. */
  public static Activity launchSynced(Device device) {
    device.launch();
    waitUntil(device, "the first sync's end", new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        SyncManager.GlobalSyncState state = DotsDepend.syncManager().getGlobalState();
        // Both must hold: a finished sync with another one queued still counts as busy.
        return state.phase == SyncManager.SyncPhase.NOT_SYNCING
            && state.pendingSync == SyncManager.PendingSync.NONE;
      }
    });
    return device.top();
  }

  /** Launches the app as {@link #launchSynced} does and opens home's sidebar. */
  public static Activity openSidebar(Device device) {
    Activity home = launchSynced(device);
    // The home id is the action bar's home button; the sidebar counts as open once one of its
    // known entries shows.
    tapMenuItem(home, android.R.id.home);
    waitFor(device, "Daily Courier");
    return home;
  }

  /** Waits until the activity on top, the edition screen, shows a post; returns it. */
  public static DotsActivity showingPost(Device device) {
    final DotsActivity edition = (DotsActivity) device.top();
    waitUntil(device, "post", new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        // The check polls the activity that was on top at entry, even if another activity becomes
        // top meanwhile.
        return edition.getCurrentArticleName() != null;
      }
    });
    return edition;
  }

  /** The app families the app has subscribed to, in their order. */
  public static List<String> subscriptions() {
    List<String> families = new ArrayList<String>();
    // Rows are ordered by the position column, so the list follows the stored subscription order.
    Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
        DotsContentUris.subscriptions(), new String[] {Columns.APP_FAMILY_ID_COLUMN.name}, null,
        null, Columns.POSITION_COLUMN.name);
    while (cursor.moveToNext()) {
      families.add(cursor.getString(0));
    }
    cursor.close();
    return families;
  }

  /** Runs the device until {@code condition} holds; fails after 20 seconds. */
  public static void waitUntil(Device device, String what, BooleanSupplier condition) {
    // The condition is checked before any running, so one already true returns at once. Each later
    // check follows about 100 ms of device time.
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("No " + what
            + (device.top() == null ? "" : " in " + texts(device.top())));
      }
      device.runUntilQuiet(100);
    }
  }

  /** Taps the view that shows {@code text}, or the nearest clickable view around it. */
  public static void tap(Activity activity, String text) {
    View view = withText(activity, text);
    // Climbs to the nearest clickable ancestor, so the text must sit inside a clickable view.
    while (!view.isClickable()) {
      view = (View) view.getParent();
    }
    view.performClick();
  }

  /** Taps the list row that shows {@code text}. */
  public static void tapRow(Activity activity, String text) {
    View row = withText(activity, text);
    // Climbs to the direct child of the nearest AdapterView. getPositionForView maps that child to
    // its adapter position, and performItemClick calls the list's item click listener with it.
    while (!(row.getParent() instanceof AdapterView)) {
      row = (View) row.getParent();
    }
    AdapterView<?> list = (AdapterView<?>) row.getParent();
    int position = list.getPositionForView(row);
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
  }

  /** Picks an options menu item (or the action bar's home button) as a tap on it does. */
  public static void tapMenuItem(Activity activity, int id) {
    // The shadow passes the id to the activity's options item handling without showing a menu.
    shadowOf(activity).clickMenuItem(id);
  }
}
