package com.google.android.ublib.actionbar;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wrapper around new ActionBar APIs added in {@link android.os.Build.VERSION_CODES#HONEYCOMB}. On
 * older platforms, provides a similar UI using a custom implementation.
 *
 * To use this wrapper, have your activity(ies) extend {@link UBLibActivity}.
 * You can also attach this wrapper to pre-existing activities by creating an
 * ActionBarHelper object and forwarding all action bar-related API calls to it.
 */
public abstract class ActionBarHelper {
  /**
   * Library counterpart of MenuItem.OnActionExpandListener. The ICS helper adapts it to the
   * platform listener and the pre-Honeycomb helper passes it to SimpleMenuItem.
   */
  public interface UBLibOnActionExpandListener {
    boolean onMenuItemActionExpand(MenuItem item);
    boolean onMenuItemActionCollapse(MenuItem item);
  };

  /**
   * Bound once in the constructor; every helper reads the activity's window, resources and menu
   * callbacks through it.
   */
  protected UBLibActivity mActivity;

  // ---------------- LIFECYCLE -----------------

  /**
   * ActionBarHelper factory. Depending on the platform version an
   * {@link ActionBarHelperICS}, {@link ActionBarHelperHoneycomb}, or
   * {@link ActionBarHelperFroyo} object will be returned.
   *
   * @param activity The activity to which the ActionBarHelper instance should be bound.
   *
   * @return The helper matching the running platform version.
   */
  public static ActionBarHelper createInstance(UBLibActivity activity) {
    // Versions are checked newest first. ICS also satisfies the Honeycomb test, so swapping the
    // two tests would give ICS devices the Honeycomb helper. Anything below Honeycomb gets the
    // pre-Honeycomb helper.
    return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
        new ActionBarHelperICS(activity) :
        Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ?
            new ActionBarHelperHoneycomb(activity) :
            new ActionBarHelperFroyo(activity);
  }

  protected ActionBarHelper(UBLibActivity activity) {
    this.mActivity = activity;
  }

  /**
   * Lifecycle hooks do nothing here; only the pre-Honeycomb helper overrides them to drive its own
   * decor and menu.
   */
  protected void onCreate(Bundle savedInstanceState) {
  }

  protected void onStart() {
  }

  protected void onPostCreate(Bundle savedInstanceState) {
  }

  protected void onPostResume() {
  }

  /**
   * Default is false. The pre-Honeycomb helper answers for the options panel itself and falls back
   * here for any other feature id.
   */
  protected boolean onPreparePanel(int featureId, View view, Menu menu) {
    return false;
  }

  /**
   * Consumes no keys. The pre-Honeycomb helper falls back here for every key event it does not
   * handle itself.
   */
  protected boolean dispatchKeyEvent(KeyEvent event) {
    return false;
  }

  /**
   * Use this method instead of {link Activity#onTitleChanged}.
   *
   * @param title The top-level title.
   * @param color The top-level colour.
   */
  protected void onTitleChanged(CharSequence title, int color) {
  }

  /**
   * Use this method instead of
   * {@link Activity#invalidateOptionsMenu}.
   */
  protected void invalidateOptionsMenu() {
  }

  /**
   * Returns the platform inflater unchanged; the pre-Honeycomb helper wraps it so it can also read
   * showAsAction and actionLayout.
   */
  protected MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
    return superMenuInflater;
  }

  // ------------------ PUBLIC API ----------------

  /**
   * Sets the title of the action bar.
   *
   * <p>
   * In ICS and later, this is equivalent to {@link ActionBar#setTitle(CharSequence)}.
   * </p>
   *
   * @param title The title to display in the action bar.
   */
  public abstract void setTitle(CharSequence title);

  /**
   * Sets a custom view on the action bar.
   *
   * <p>
   * In ICS and later, this is equivalent to
   * {@link ActionBar#setCustomView(View)}.
   * </p>
   *
   * @param view The custom view to display.
   */
  public abstract void setCustomView(View view);

  /**
   * Shows the action bar.
   *
   * <p>
   * In ICS and later, this is equivalent to {@link ActionBar#show()}.
   * </p>
   */
  public abstract void show();

  /**
   * Hides the action bar.
   *
   * <p>
   * In ICS and later, this is equivalent to {@link ActionBar#hide()}.
   * </p>
   */
  public abstract void hide();

  /**
   * Sets the background drawable for the action bar.
   *
   * <p>
   * In ICS and later, this is equivalent to
   * {@link ActionBar#setBackgroundDrawable(android.graphics.drawable.Drawable)}.
   * </p>
   *
   * @param drawable The drawable to set as the background.
   */
  public abstract void setBackgroundDrawable(Drawable drawable);

  /**
   * Sets display options (which features should be available in the action bar).
   *
   * <p>
   * In ICS and later, this is equivalent to
   * {@link ActionBar#setDisplayOptions(int)}.
   * </p>
   *
   * @param options One or more of DISPLAY_XXX combined by bitwise-or.
   */
  public abstract void setDisplayOptions(int options);

  /**
   * Sets display options (which features should be available in the action bar).
   *
   * <p>
   * In ICS and later, this is equivalent to
   * {@link ActionBar#setDisplayOptions(int, int)}.
   * </p>
   *
   * @param options The combined DISPLAY_XXX values to apply.
   * @param mask Mask to apply to the options -- only option bits that are
   * set in the mask are changed; the other current options are kept.
   */
  public abstract void setDisplayOptions(int options, int mask);

  /**
   * Get the action view for a given menu item (if any).
   *
   * <p>
   * In ICS and later, this is equivalent to
   * {@link MenuItem#getActionView()}.
   * </p>
   *
   * @param menuItem The menu item whose action view is requested.
   * @return The action view, or null if the menu item does not have an action view.
   */
  public abstract View getActionView(MenuItem menuItem);

  /**
   * Collapses the given search menu item's search view.
   *
   * <p>
   * In ICS and later, this is equivalent to
   * {@link MenuItem#collapseActionView()}.
   * </p>
   *
   * @param searchMenuItem The menu item containing the search view to collapse.
   * @return True if successful (false otherwise).
   */
  public abstract boolean collapseSearchView(MenuItem searchMenuItem);

  /**
   * Expands the given search menu item's search view.
   *
   * <p>
   * In ICS and later, this is equivalent to
   * {@link MenuItem#expandActionView()}.
   * </p>
   *
   * @param searchMenuItem The menu item containing the search view to expand.
   * @return True if successful (false otherwise).
   */
  public abstract boolean expandSearchView(MenuItem searchMenuItem);

  /**
   * @see android.view.MenuItem.OnActionExpandListener
   * @see MenuItem#setOnActionExpandListener
   */
  public abstract void setOnActionExpandListener(MenuItem item, UBLibOnActionExpandListener listener);

  /** Sets the activity content from a layout resource. */
  abstract void setActivityContentView(int layoutResID);

  /** Sets the activity content to an explicit view. */
  abstract void setActivityContentView(View view, ViewGroup.LayoutParams params);

  /** Adds an additional view to the activity. */
  abstract void addActivityContentView(View view, ViewGroup.LayoutParams params);

  /**
   * Indicates that this action bar helper overrides the activity's
   * content view (i.e. it installs its own content view with an action
   * bar on top).
   *
   * @return Whether this helper overrides the content view
   */
  abstract boolean overridesContentView();
}
