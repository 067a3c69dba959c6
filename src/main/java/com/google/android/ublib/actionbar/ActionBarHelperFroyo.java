package com.google.android.ublib.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.ublib.LibR;
import com.google.android.ublib.view.FadeAnimationController;
import com.google.android.ublib.view.menu.ListMenuPresenter;
import com.google.android.ublib.view.menu.MenuView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Action bar helper for pre-Honeycomb platforms. Installs its own decor with a top
 * action bar and shows the remaining menu items in a separate options panel window.
 */
public class ActionBarHelperFroyo extends ActionBarHelper {
  // Key names for XML parsing of menu attributes.
  private static final String MENU_ATTR_ID = "id";
  /**
   * Local attribute names, looked up in the android namespace below while the menu XML is parsed a
   * second time.
   */
  private static final String MENU_ATTR_SHOW_AS_ACTION = "showAsAction";
  private static final String MENU_ATTR_ACTION_LAYOUT = "actionLayout";
  private static final String MENU_ATTR_ACTION_VIEW_CLASS = "actionViewClass";
  private static final String MENU_RES_NAMESPACE = "http://schemas.android.com/apk/res/android";

  // Default display option values.
  private static final int DEFAULT_SHOW_AS_ACTION = 0;
  /**
   * Zero means the attribute is absent. An item with both values at their defaults gets no
   * ExtraMenuData entry and always stays in the options panel.
   */
  private static final int DEFAULT_ACTION_LAYOUT = 0;

  /** Top action bar fades in and out. */
  private FadeAnimationController mTopActionBarFadeController;

  /**
   * Menu filled by the activity's onCreatePanelMenu; its items become either
   * action items on the top bar or entries of the options panel.
   */
  private SimpleMenu mOptionsMenu;

  /**
   * True while mOptionsMenuDecor is added to the window manager; it prevents adding the panel
   * twice or removing it when it is not shown.
   */
  private boolean mIsShowingMenu;
  private DecorViewFroyo mOptionsMenuDecor;
  private ListMenuPresenter mListMenuPresenter;

  // Top action bar drawn by this helper.
  private TopActionBarViewFroyo mTopActionBar;

  // Decor view installed into the activity and its content container.
  private ViewGroup mDecor;
  private ViewGroup mContentParent;

  // Map from the MenuItem's ID to metadata related to action items.
  // This is only used to deal with attributes not supported by the
  // MenuItem class itself (action view, showAsAction flags, etc).
  private final Map<Integer, ExtraMenuData> mMenuItemsExtraData =
      new HashMap<Integer, ExtraMenuData>();

  /**
   * An invalidation waits here until the top bar exists and the activity is resumed.
   */
  private boolean mNeedsUpdateMenu;
  /**
   * Blocks re-entry while the activity's menu callbacks run inside maybeUpdateMenu, since they may
   * call invalidateOptionsMenu.
   */
  private boolean mIsUpdatingMenu;

  /**
   * Only supplies layout params when action views are inflated; the views are never attached to
   * it.
   */
  private ViewGroup mParentForInflate;

  // Forwards selections in the options menu to the activity and closes the panel.
  private final SimpleMenu.Callback mOptionsMenuCallback = new SimpleMenu.Callback() {
      // Selections are reported as FEATURE_OPTIONS_PANEL items. The panel closes afterwards
      // whatever the activity returns.
      @Override
      public boolean onMenuItemSelected(SimpleMenu menu, MenuItem item) {
        boolean result = mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        hideOptionsMenu();
        return result;
      }
    };

  protected ActionBarHelperFroyo(UBLibActivity activity) {
    super(activity);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must run before any content is added to the window. This helper draws its own title bar in
    // place of the platform one.
    mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Used as the parent when inflating action views.
    mParentForInflate = new LinearLayout(mActivity);
  }

  @Override
  protected void onStart() {
    // The rebuild only happens while the activity is resumed, so here it usually stays pending
    // until onPostResume.
    invalidateOptionsMenu();
  }

  @Override
  protected void onPostResume() {
    // Applies any invalidation that arrived while the activity was not resumed.
    maybeUpdateMenu();
  }

  /**
   * Returns the gravity of the options menu panel: bottom center in portrait,
   * bottom right otherwise.
   */
  private int getPreferredOptionsPanelGravity() {
    final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    // A square display counts as landscape; for example 800x800 yields RIGHT | BOTTOM.
    final boolean isPortrait = metrics.widthPixels < metrics.heightPixels;
    return isPortrait ? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM : Gravity.RIGHT | Gravity.BOTTOM;
  }

  private void playClickSound() {
    final AudioManager audioManager = (AudioManager) getContext().getSystemService(
        Context.AUDIO_SERVICE);
    if(null != audioManager) {
      audioManager.playSoundEffect(SoundEffectConstants.CLICK);
    }
  }

  /**
   * Opens the panel with the visible items the top bar does not show. Nothing changes if the panel
   * is already shown, there is no window manager, or no item qualifies. Requires the mOptionsMenu
   * built by maybeUpdateMenu.
   */
  private void showOptionsMenu() {
    if(mIsShowingMenu) {
      return;
    }
    final WindowManager wm = mActivity.getWindowManager();
    if(null == wm) {
      return;
    }

    // Verify there's something to show.
    ArrayList<SimpleMenuItem> nonActionItems = new ArrayList<SimpleMenuItem>();
    {
      boolean somethingVisible = false;
      for(int ii = 0; ii < mOptionsMenu.size(); ++ii) {
        final SimpleMenuItem item = (SimpleMenuItem) mOptionsMenu.getItem(ii);
        final Integer key = item.getItemId();
        boolean addItem;
        // Items with extra data go to the panel only when the top bar reports them as options menu
        // items and they are visible.
        if(mMenuItemsExtraData.containsKey(key)) {
          final ExtraMenuData itemData = mMenuItemsExtraData.get(key);
          // Skip drawing the items already shown in the action bar.
          addItem = mTopActionBar.isShownAsOptionsMenuItem(itemData) && item.isVisible();
        } else {
          addItem = item.isVisible();
        }

        if(addItem) {
          somethingVisible = true;
          nonActionItems.add(item);
        }
      }

      if(!somethingVisible) {
        return;
      }
    }
    // Set only after the visibility check, so an empty menu leaves the flag false.
    mIsShowingMenu = true;
    mOptionsMenu.setNonActionItems(nonActionItems);

    // Prepare the options menu decor for the new view and window manager.
    int listPresenterTheme = 0;
    // Both ids stay zero when the theme does not define the attribute.
    int backgroundResId = 0;
    {
      final TypedArray styledAttrs = mActivity.obtainStyledAttributes(
          LibR.styleable.AppTheme);
      // Look for a theme for the menu panel items list.
      listPresenterTheme = styledAttrs
          .getResourceId(LibR.styleable.AppTheme_panelMenuListTheme, 0);
      // Allow a custom drawable for the overall options menu panel.
      backgroundResId = styledAttrs.getResourceId(LibR.styleable.AppTheme_panelBackground, 0);
      // The TypedArray must not be read after recycle, so both ids are taken first.
      styledAttrs.recycle();
    }
    // A fresh decor and presenter are built on every show; hideOptionsMenu removes the previous
    // decor.
    mOptionsMenuDecor = new DecorViewFroyo(mActivity, this);
    if(backgroundResId != 0) {
      mOptionsMenuDecor.setWindowBackground(mActivity.getResources().getDrawable(backgroundResId));
    }
    mListMenuPresenter = new ListMenuPresenter(LibR.layout.list_menu_item_layout,
        listPresenterTheme);
    mListMenuPresenter.initForMenu(mActivity, mOptionsMenu);
    MenuView menuViewInterface = mListMenuPresenter.getMenuView(mOptionsMenuDecor);
    View menuView = (View) menuViewInterface;
    // Re-use the user-defined layout params if they exist.
    ViewGroup.LayoutParams menuViewLP = menuView.getLayoutParams();
    // Fall back to wrap_content when the menu view carries no layout params.
    if(menuViewLP == null) {
      menuViewLP = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    mOptionsMenuDecor.addView(menuView, menuViewLP);

    // Attach the options menu panel to the (top-level) window.
    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        0, 0,
        WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
        WindowManager.LayoutParams.FLAG_DITHER |
        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
        PixelFormat.TRANSLUCENT);
    // Gravity is computed on every show, so it follows the current orientation.
    lp.gravity = getPreferredOptionsPanelGravity();
    lp.windowAnimations = menuViewInterface.getWindowAnimations();
    wm.addView(mOptionsMenuDecor, lp);
  }

  private void hideOptionsMenu() {
    if(!mIsShowingMenu) {
      return;
    }
    // The flag is cleared before the null checks, so the helper treats the panel as closed even
    // when the view cannot be removed.
    mIsShowingMenu = false;
    final WindowManager wm = mActivity.getWindowManager();
    if(null == wm) {
      return;
    }
    if(null == mOptionsMenuDecor) {
      return;
    }
    wm.removeView(mOptionsMenuDecor);
  }

  /**
   * Rebuilds the top bar and options menu only when an invalidation is pending, the top bar is
   * installed, no rebuild is running and the activity is resumed. Otherwise the request stays
   * pending.
   */
  private void maybeUpdateMenu() {
    if(mNeedsUpdateMenu && mTopActionBar != null && !mIsUpdatingMenu
        && mActivity.isActivityResumed()) {
      mIsUpdatingMenu = true;
      // Remove everything from the current action bar.
      mTopActionBar.clearActionItems();

      // Cleared before onCreatePanelMenu because the activity's inflation through
      // WrappedMenuInflater refills this map.
      mMenuItemsExtraData.clear();

      // The menu items that are not visible on the top bar will be
      // shown as part of an "overflow" menu. To reuse code, we add
      // an instance of Menu to the Activity's onCreatePanelMenu and
      // then prepare the menu for visibility.
      mOptionsMenu = new SimpleMenu(mActivity);
      mOptionsMenu.setCallback(mOptionsMenuCallback);
      mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL,
          mOptionsMenu);
      // No panel view exists yet, so null is passed as the view.
      mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL,
          null /* v */, mOptionsMenu /* menu */);

      // Create action items that are "always show" or
      // "show if room".
      for(int ii = 0; ii < mOptionsMenu.size(); ++ii) {
        final MenuItem item = mOptionsMenu.getItem(ii);
        final Integer key = item.getItemId();
        // Items without extra data are never action items and stay in the panel.
        if(mMenuItemsExtraData.containsKey(key)) {
          final ExtraMenuData itemData = mMenuItemsExtraData.get(key);
          if(itemData.isActionItem()) {
            final View actionView = itemData.getActionView(mActivity.getLayoutInflater(),
                mParentForInflate);
            mTopActionBar.addActionItem(itemData, actionView);
          }
        }
      }

      // The flags are cleared only after the bar has been repopulated.
      mTopActionBar.requestLayout();
      mNeedsUpdateMenu = false;
      mIsUpdatingMenu = false;
    }
  }

  @Override
  protected void invalidateOptionsMenu() {
    mNeedsUpdateMenu = true;
    maybeUpdateMenu();
  }

  @Override
  protected boolean onPreparePanel(int featureId, View view, Menu menu) {
    // This method is called prior to rendering the overflow window.
    // Verify if there's anything in the overflow menu that should be
    // visible.
    boolean result;
    // True if at least one item would appear in the panel; false for an empty menu.
    if(featureId == Window.FEATURE_OPTIONS_PANEL) {
      result = false;
      for(int ii = 0; ii < menu.size(); ++ii) {
        MenuItem item = menu.getItem(ii);
        final Integer key = item.getItemId();
        if(mMenuItemsExtraData.containsKey(key)) {
          final ExtraMenuData itemData = mMenuItemsExtraData.get(key);
          // Skip the items already shown in the action bar.
          boolean inMenu = mTopActionBar.isShownAsOptionsMenuItem(itemData);
          result |= inMenu;
        } else {
          result |= item.isVisible();
        }
      }
    } else {
      result = super.onPreparePanel(featureId, view, menu);
    }
    return result;
  }

  @Override
  protected boolean dispatchKeyEvent(KeyEvent event) {
    boolean result;
    final int keyCode = event.getKeyCode();
    if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
      // Only the first down starts tracking. Key repeats from a held key fall through to the base
      // method.
      if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        mTopActionBar.getKeyDispatcherState().startTracking(event, this);
        result = true;
      } else if(event.getAction() == KeyEvent.ACTION_UP) {
        // handleUpEvent must run before isTracking, because it is what marks a matching up event
        // as tracked.
        mTopActionBar.getKeyDispatcherState().handleUpEvent(event);
        if(event.isTracking() && !event.isCanceled()) {
          if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open panel first; only otherwise does the top bar get the event.
            if(mIsShowingMenu) {
              hideOptionsMenu();
              result = true;
            } else {
              result = mTopActionBar.onBackPressed();
            }
          } else {
            if(mIsShowingMenu) {
              hideOptionsMenu();
            } else {
              showOptionsMenu();
            }
            // The click plays on every tracked MENU release, even when showOptionsMenu finds
            // nothing to show.
            playClickSound();
            result = true;
          }
        } else {
          result = super.dispatchKeyEvent(event);
        }
      } else {
        result = super.dispatchKeyEvent(event);
      }
    } else {
      result = super.dispatchKeyEvent(event);
    }
    return result;
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    // Keep the title view of the top bar in sync with the activity title.
    TextView titleView = (TextView) mActivity.findViewById(LibR.id.actionbar_compat_title);
    if(titleView != null) {
      titleView.setText(title);
    }
  }

  @Override
  protected MenuInflater getMenuInflater(MenuInflater inflater) {
    // A new wrapper on each call, so every inflation also records action bar metadata.
    return new WrappedMenuInflater(mActivity, inflater);
  }

  /**
   * Null when the item was inflated with no showAsAction and no actionLayout.
   */
  private ExtraMenuData getItemData(MenuItem item) {
    final Integer key = item.getItemId();
    if(mMenuItemsExtraData.containsKey(key)) {
      return mMenuItemsExtraData.get(key);
    }
    return null;
  }

  // ------------------------------------------

  @Override
  public void setTitle(CharSequence title) {
    mTopActionBar.setTitle(title);
  }

  @Override
  public void setCustomView(final View view) {
    mTopActionBar.setCustomView(view);
  }

  @Override
  public void show() {
    mTopActionBarFadeController.setVisible(true);
  }

  @Override
  public void hide() {
    mTopActionBarFadeController.setVisible(false);
  }

  @Override
  public void setBackgroundDrawable(Drawable drawable) {
    mTopActionBar.setBackgroundDrawable(drawable);
  }

  /**
   * Sets display options (which features should be available in the action bar).
   *
   * <p>This method is equivalent to {@link ActionBar#setDisplayOptions(int)}.
   *
   * @param options One or more of DISPLAY_XXX combined by bitwise-or.
   */
  @Override
  public void setDisplayOptions(int options) {
    mTopActionBar.setDisplayOptions(options);
  }

  /**
   * Sets display options (which features should be available in the action bar).
   *
   * <p>
   * This method is similar to {@link ActionBar#setDisplayOptions(int, int)}.
   *
   * @param options The combined DISPLAY_XXX values (only options set in
   * 'mask' are changed)
   * @param mask Which option bits the options refer to
   */
  @Override
  public void setDisplayOptions(int options, int mask) {
    final int current = mTopActionBar.getDisplayOptions();
    // Keeps current bits outside mask. Example: current 1010, options 0101, mask 0110 gives 0100 |
    // 1000 = 1100.
    mTopActionBar.setDisplayOptions((options & mask) | ((~mask) & current));
  }

  @Override
  public View getActionView(MenuItem menuItem) {
    // Inflated on first request and cached in ExtraMenuData. Null when the item has no extra data
    // or no actionLayout.
    final View actionView;
    final Integer key = menuItem.getItemId();
    if(mMenuItemsExtraData.containsKey(key)) {
      final ExtraMenuData itemData = mMenuItemsExtraData.get(key);
      actionView = itemData.getActionView(mActivity.getLayoutInflater(),
          mParentForInflate);
    } else {
      actionView = null;
    }
    return actionView;
  }

  @Override
  public boolean collapseSearchView(MenuItem searchMenuItem) {
    boolean collapsed = false;
    // Returns false, and changes nothing, when the item has no action view.
    final View actionView = getActionView(searchMenuItem);
    if(null != actionView) {
      mTopActionBar.setActionViewExpanded(searchMenuItem.getItemId(), actionView, false);
      collapsed = true;
    }
    return collapsed;
  }

  @Override
  public boolean expandSearchView(MenuItem searchMenuItem) {
    boolean expanded = false;
    final View actionView = getActionView(searchMenuItem);
    if(null != actionView) {
      mTopActionBar.setActionViewExpanded(searchMenuItem.getItemId(), actionView, true);
      expanded = true;
    }
    return expanded;
  }

  /**
   * The cast requires an item created by SimpleMenu.
   */
  @Override
  public void setOnActionExpandListener(MenuItem item, UBLibOnActionExpandListener listener) {
    ((SimpleMenuItem) item).setOnActionExpandListener(listener);
  }

  private int getDecorResId() {
    return LibR.layout.actionbar_compat_overlay;
  }

  @Override
  boolean overridesContentView() {
    // Prior to Honeycomb, this helper creates the entire
    // window decor layout.
    return true;
  }

  @Override
  void setActivityContentView(int layoutResID) {
    // The first call installs the decor; later calls replace the existing content.
    // addActivityContentView appends without clearing.
    if (mContentParent == null) {
      installDecor();
    } else {
      mContentParent.removeAllViews();
    }
    mActivity.getLayoutInflater().inflate(layoutResID, mContentParent);
  }

  @Override
  void setActivityContentView(View view, ViewGroup.LayoutParams params) {
    if (mContentParent == null) {
      installDecor();
    } else {
      mContentParent.removeAllViews();
    }
    mContentParent.addView(view, params);
  }

  @Override
  void addActivityContentView(View view, ViewGroup.LayoutParams params) {
    if (mContentParent == null) {
      installDecor();
    }
    mContentParent.addView(view, params);
  }

  /**
   * Order matters: the decor is installed and the content container and top bar are looked up (a
   * missing one throws) before the menu is populated, because maybeUpdateMenu does nothing without
   * mTopActionBar.
   */
  private void installDecor() {
    // Inflate the decor view to get our action bar.
    LayoutInflater inflater = mActivity.getLayoutInflater();
    mDecor = (ViewGroup) inflater.inflate(getDecorResId(), null);
    mActivity.installDecor(mDecor);

    // Setup the decor activity content and action bar.
    mContentParent = (ViewGroup) mDecor.findViewById(LibR.id.actionbar_compat_content);
    if (mContentParent == null) {
      throw new RuntimeException(
          "ActionBarHelperBase couldn't find content container view");
    }

    mTopActionBar = (TopActionBarViewFroyo) mDecor.findViewById(LibR.id.actionbar_compat_top_bar);
    if (mTopActionBar == null) {
      throw new RuntimeException(
          "ActionBarHelperBase can't find the top action bar");
    }

    mTopActionBar.setActivity(mActivity);
    // show() and hide() use this controller, so they require installDecor to have run.
    mTopActionBarFadeController = new FadeAnimationController(mTopActionBar);

    // Populate the action bar from the options menu.
    maybeUpdateMenu();
  }

  void closePanel() {
    hideOptionsMenu();
  }

  Context getContext() {
    return mActivity;
  }

  /**
   * MenuInflater that inflates Menu resources into Menu instances using the backported behaviour.
   * Additionally, it has a few xml attributes that need to be converted into a
   * map.
   */
  private class WrappedMenuInflater extends MenuInflater {
    /**
     * Performs the actual inflation; this class only adds the attributes the Menu does not keep.
     */
    MenuInflater mInflater;

    public WrappedMenuInflater(Context context, MenuInflater inflater) {
      super(context);
      this.mInflater = inflater;
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
      // The menu inflater is merely a wrapper.
      mInflater.inflate(menuRes, menu);

      // Add custom metadata.
      loadActionBarMetadata(menuRes, menu);
    }

    /**
     * Parses the menu XML a second time to record showAsAction and actionLayout per item id. Items
     * without an id are skipped, and actionViewClass is rejected with
     * UnsupportedOperationException.
     */
    private void loadActionBarMetadata(int menuResId, Menu menu) {
      XmlResourceParser parser = null;
      try {
        parser = mActivity.getResources().getXml(menuResId);

        int eventType = parser.getEventType();
        // Set once the end of the document is reached.
        boolean eof = false;

        while (!eof) {
          switch (eventType) {
            case XmlPullParser.START_TAG:
              if (parser.getName().equals("item")) {
                final int itemId = parser.getAttributeResourceValue(
                    MENU_RES_NAMESPACE, MENU_ATTR_ID, 0);

                if (itemId != 0 /* not set */) {
                  // Flag values in compiled XML are stored as integers, so combined flags arrive
                  // as one bit set.
                  final int showAsAction = parser.getAttributeIntValue(
                      MENU_RES_NAMESPACE, MENU_ATTR_SHOW_AS_ACTION,
                      DEFAULT_SHOW_AS_ACTION);

                  final int actionLayout = parser
                      .getAttributeResourceValue(MENU_RES_NAMESPACE,
                          MENU_ATTR_ACTION_LAYOUT,
                          DEFAULT_ACTION_LAYOUT);

                  String actionClass = parser.getAttributeValue(MENU_RES_NAMESPACE,
                      MENU_ATTR_ACTION_VIEW_CLASS);
                  if (!TextUtils.isEmpty(actionClass)) {
                    throw new UnsupportedOperationException(MENU_ATTR_ACTION_VIEW_CLASS);
                  }

                  // Store the atomic values.
                  if (showAsAction != DEFAULT_SHOW_AS_ACTION ||
                      actionLayout != DEFAULT_ACTION_LAYOUT) {
                    mMenuItemsExtraData.put(itemId, new ExtraMenuData(
                        showAsAction, actionLayout,
                        (SimpleMenuItem) menu.findItem(itemId)));
                  }
                }
              }
            // START_TAG falls through to this break; every other event type is skipped.
            case XmlPullParser.END_TAG:
              break;
            case XmlPullParser.END_DOCUMENT:
              eof = true;
              break;
          }
          eventType = parser.next();
        }
      } catch (XmlPullParserException e) {
        throw new InflateException("Error inflating menu XML", e);
      } catch (IOException e) {
        throw new InflateException("Error inflating menu XML", e);
      } finally {
        // The parser is closed on both success and error.
        if (parser != null) {
          parser.close();
        }
      }
    }
  }

  /**
   * Per-item showAsAction flags and actionLayout. The action view is inflated once and reused.
   */
  static class ExtraMenuData {
    private final int mShowAsAction;
    private final int mActionLayout;
    private final SimpleMenuItem mMenuItem;
    private View mActionView;

    ExtraMenuData(int showAsAction, int actionLayout, SimpleMenuItem menuItem) {
      this.mShowAsAction = showAsAction;
      this.mActionLayout = actionLayout;
      this.mMenuItem = menuItem;
    }

    View getActionView(LayoutInflater inflater, ViewGroup parent) {
      // A zero layout returns null on every call and is never inflated.
      if(mActionView == null && mActionLayout != 0 /* not set */) {
        mActionView = inflater.inflate(mActionLayout, parent, false);
      }
      return mActionView;
    }

    SimpleMenuItem getMenuItem() {
      return mMenuItem;
    }

    int getActionLayout() {
      return mActionLayout;
    }

    boolean getCollapseActionView() {
      return (mShowAsAction & MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
          != 0;
    }

    boolean getShowAsActionAlways() {
      return (mShowAsAction & MenuItem.SHOW_AS_ACTION_ALWAYS)
          != 0;
    }

    boolean getShowAsActionIfRoom() {
      return (mShowAsAction & MenuItem.SHOW_AS_ACTION_IF_ROOM)
          != 0;
    }

    /**
     * Only ALWAYS or IF_ROOM makes an action item; COLLAPSE_ACTION_VIEW alone does not.
     */
    boolean isActionItem() {
      return getShowAsActionAlways() || getShowAsActionIfRoom();
    }
  }
}
