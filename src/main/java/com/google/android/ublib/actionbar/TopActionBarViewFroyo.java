/*
 * Builds a compatibility action bar from an inflated layout with three regions: a home view on the
 * left, a middle area holding a title, custom view or expanded action view, and a row of action
 * buttons. Callers must call setActivity before adding items or showing a title, because
 * resources, styles and menu dispatch all go through mActivity. Each added menu item becomes
 * either an image button or an action view in the button row, and mActionItems tracks the data for
 * the button row's children in the same order. Expanding an action view records its item id, moves
 * the view into the middle area, shows the up indicator and hides if-room buttons. Back presses or
 * home clicks then collapse it again.
 */
package com.google.android.ublib.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.ublib.LibR;
import com.google.android.ublib.actionbar.ActionBarHelperFroyo.ExtraMenuData;
import com.google.android.ublib.utils.AccessibilityUtils;

import java.util.ArrayList;
import java.util.List;

class TopActionBarViewFroyo extends LinearLayout {

    private static final String TAG = "ActionBarFroyo";

    /**
     * Sentinel for "nothing expanded"; because of it, an item whose id is 0 is never reported as
     * expanded by isItemExpanded.
     */
    private static final int MENU_ITEM_ID_NONE = 0;

    /**
     * Shown when no options are set.
     */
    public static final int DISPLAY_DEFAULT = 0;

    // Display option bits that require a relayout when changed.
    private static final int DISPLAY_RELAYOUT_MASK = 31;

    /**
     * The three regions looked up in onFinishInflate; every other method assumes they are
     * non-null.
     */
    private LinearLayout mButtonsLayout;
    private LinearLayout mMiddleLayout;
    private HomeView mHomeLayout;

    /**
     * Set through setActivity and used for resources, styled attributes, creating child views and
     * dispatching menu selections.
     */
    private UBLibActivity mActivity;
    /**
     * Passed to onMenuItemSelected when the home view is clicked and nothing was collapsed.
     */
    SimpleMenuItem mHomeItem;
    private TextView mTitleText;
    private Drawable mIcon;

    /**
     * Each add to mButtonsLayout in addActionItem is paired with an add here, and clearActionItems
     * empties both, so entry i describes button child i.
     */
    private final List<ExtraMenuData> mActionItems = new ArrayList<ExtraMenuData>();
    private View mExpandedView;
    /**
     * Id of the item whose action view sits in the middle area, or MENU_ITEM_ID_NONE.
     */
    private int mExpandedItemId = MENU_ITEM_ID_NONE;
    /**
     * -1 marks "never set", so the first setDisplayOptions call treats every bit as changed.
     */
    private int mDisplayOptions = -1;
    private View mCustomView;
    private CharSequence mTitle;

    public TopActionBarViewFroyo(Context context) {
        this(context, null);
    }

    public TopActionBarViewFroyo(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Icon lookup prefers the activity's own icon and falls back to the application icon when
        // the context is not an Activity or its component cannot be resolved.
        PackageManager pm = context.getPackageManager();
        if (context instanceof Activity) {
            try {
                mIcon = pm.getActivityIcon(((Activity) context).getComponentName());
            } catch (PackageManager.NameNotFoundException e) {
                // Activity doesn't exist?
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Activity component name not found!", e);
                }
            }
        }
        if (mIcon == null) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            mIcon = appInfo.loadIcon(pm);
        }

        // Only used to hold the state of the action item.
        final SimpleMenu tempMenu = new SimpleMenu(context);
        // mTitle is still null at construction, so the home item carries only the id
        // android.R.id.home and the icon.
        final SimpleMenuItem homeItem = new SimpleMenuItem(tempMenu, 0, android.R.id.home, 0, mTitle);
        homeItem.setIcon(mIcon);
        mHomeItem = homeItem;
    }

    void setActivity(UBLibActivity activity) {
        mActivity = activity;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain all three ids or inflation fails with the RuntimeException
        // below.
        mHomeLayout = (HomeView) findViewById(
                LibR.id.actionbar_compat_top_bar_home);
        mMiddleLayout = (LinearLayout) findViewById(
                LibR.id.actionbar_compat_top_bar_middle);
        mButtonsLayout = (LinearLayout) findViewById(
                LibR.id.actionbar_compat_top_bar_buttons);
        if (mHomeLayout == null || mMiddleLayout == null || mButtonsLayout == null) {
            throw new RuntimeException("TopActionBarView: invalid layout");
        }

        // Home clicks go through mUpClickListener, which tries to collapse an expanded view before
        // reporting a home selection.
        mHomeLayout.setOnClickListener(mUpClickListener);
        mHomeLayout.setClickable(true);
        mHomeLayout.setFocusable(true);
    }

    /**
     * Back button pressed.
     *
     * @return True if the action was handled or false otherwise.
     */
    protected boolean onBackPressed() {
        // Back is consumed whenever an item is expanded, even if the expand listener refuses the
        // collapse and the view stays expanded.
        boolean handled = false;
        if (mExpandedItemId != MENU_ITEM_ID_NONE) {
            ExtraMenuData itemData = findActionItem(mExpandedItemId);
            SimpleMenuItem item = itemData.getMenuItem();
            ActionBarHelper.UBLibOnActionExpandListener expandListener = item.getOnActionExpandListener();
            if (expandListener == null || expandListener.onMenuItemActionCollapse(item)) {
                setActionViewExpanded(mExpandedItemId, mExpandedView, false);
            }
            handled = true;
        }
        return handled;
    }

    void setTitle(CharSequence title) {
        // The title is always stored, but only shown when the middle area is free; otherwise
        // setupTitle picks it up later once setCustomView(null) runs.
        mTitle = title;
        if (mExpandedView == null && mCustomView == null) {
            setupTitle();
        }
    }

    void setCustomView(View view) {
        mCustomView = view;
        if (mExpandedView == null) {
            // If something is expanded, the custom view will be added after
            // it is collapsed.
            mMiddleLayout.removeAllViews();
            if (mCustomView != null) {
                // The custom view keeps its own layout params when it has them, so callers can
                // control its size in the middle area.
                final ViewGroup.LayoutParams layoutParams = mCustomView.getLayoutParams();
                if (layoutParams != null) {
                    mMiddleLayout.addView(mCustomView, layoutParams);
                } else {
                    mMiddleLayout.addView(mCustomView);
                }
            } else {
                setupTitle();
            }
            requestLayout();
        }
    }

    private boolean isItemExpanded(ExtraMenuData itemData) {
        return mExpandedItemId != MENU_ITEM_ID_NONE
                && mExpandedItemId == itemData.getMenuItem().getItemId();
    }

    boolean hasExpandedItem() {
        return mExpandedItemId != MENU_ITEM_ID_NONE;
    }

    /**
     * Passing null restores whatever the middle area showed before, the custom view or the title,
     * through setCustomView.
     */
    private void setExpandedView(View view) {
        mExpandedView = view;
        mMiddleLayout.removeAllViews();
        if (mExpandedView != null) {
            mMiddleLayout.addView(mExpandedView);
        } else {
            setCustomView(mCustomView);
        }
    }

    /**
     * Both the button children and mActionItems are cleared together to keep their indexes
     * aligned.
     */
    void clearActionItems() {
        mButtonsLayout.removeAllViews();
        mActionItems.clear();
    }

    /**
     * Returns true when the item should be shown as an options menu item.
     *
     * @param itemData The menu item data.
     * @return True when item should be shown as an options menu item.
     */
    boolean isShownAsOptionsMenuItem(ExtraMenuData itemData) {
        return !needsVisibleActionButton(itemData) && !isItemExpanded(itemData);
    }

    /**
     * Returns true when a action button needs to be shown for this menu items.
     *
     * @param itemData The menu item data.
     * @return True when the item requires an action button to be shown.
     */
    private boolean needsVisibleActionButton(ExtraMenuData itemData) {
        // For example, an always item shows its button unless it is the expanded one itself, while
        // an if-room item is hidden whenever any item is expanded.
        boolean includeActionButton = false;
        if (!isItemExpanded(itemData)) {
            if (itemData.getShowAsActionAlways()) {
                includeActionButton = true;
            } else if (itemData.getShowAsActionIfRoom()) {
                // Always include when there is no expanded item, since we
                // assume there is always room.
                includeActionButton = !hasExpandedItem();
            }
        }
        return includeActionButton;
    }

    /**
     * Update the visibility of the action button based on if there is an
     * expanded item.
     */
    private void updateActionButtonsVisibility() {
        // Relies on mActionItems.get(index) describing button child index.
        final int buttonsCount = mButtonsLayout.getChildCount();
        for (int index = 0; index < buttonsCount; index++) {
            boolean includeActionButton = needsVisibleActionButton(
                    mActionItems.get(index));
            mButtonsLayout.getChildAt(index).setVisibility(
                    includeActionButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Add a action item at the end, or add the actionView at the end.
     *
     * @param itemData The menu item data.
     * @param actionView The non-null view if the menu item contains an action
     *            view.
     */
    void addActionItem(final ExtraMenuData itemData, final View actionView) {
        // Three cases: a plain item gets an image button that selects it; a non-collapsible action
        // view goes straight into the button row; a collapsible action view stays hidden until
        // expanded and gets an image button whose click expands it.
        final boolean collapseView = itemData.getCollapseActionView();

        if (actionView != null) {
            final ViewGroup parent = (ViewGroup) actionView.getParent();
            // A view can have only one parent, so it is detached before being added to the button
            // row.
            if (parent != null && parent != mButtonsLayout) {
                parent.removeView(actionView);
            }
            actionView.setVisibility(collapseView && !isItemExpanded(itemData)
                    ? View.GONE : View.VISIBLE);
            actionView.setBackgroundDrawable(getSelectableItemBackground());

            if (!collapseView) {
                // A view already in the row is not added again, and its data is not appended
                // again, which keeps the list and the children in step.
                if (parent != mButtonsLayout) {
                    mButtonsLayout.addView(actionView);
                    mActionItems.add(itemData);
                }
            }
        }

        if (actionView != null && !collapseView) {
            final ViewGroup.LayoutParams viewParams = actionView.getLayoutParams();
            if (viewParams != null) {
                // getDimension returns pixels as a float, and the cast truncates it to whole
                // pixels for the forced button width.
                final float dimen = mActivity.getResources().getDimension(
                        LibR.dimen.actionbar_compat_button_width);
                viewParams.width = (int) dimen;
            }
        } else {
            final View button = createActionButtonFromMenuItem(
                    itemData.getMenuItem(), LibR.attr.actionbarCompatItemStyle,
                    LibR.dimen.actionbar_compat_button_width, actionView);
            mButtonsLayout.addView(button);
            mActionItems.add(itemData);
        }

        // When the added item is the one recorded as expanded, its action view is moved back into
        // the middle area.
        if (isItemExpanded(itemData)) {
            setExpandedView(actionView);
        }
    }

    private void setupTitle() {
        mMiddleLayout.removeAllViews();
        // Bit 8 of the display options decides whether a title appears; without it the middle area
        // stays empty.
        if ((mDisplayOptions & 8) != 0) {
            if (mTitleText == null) {
                // Width 0 with weight 1 lets the title take whatever horizontal space the home
                // view and buttons leave.
                final LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(
                        0, LayoutParams.FILL_PARENT);
                springLayoutParams.weight = 1;
                mTitleText = new TextView(mActivity, null,
                        LibR.attr.actionbarCompatTitleStyle);
                mTitleText.setLayoutParams(springLayoutParams);
            }
            mTitleText.setText(mTitle);
            final boolean hasTitle = !TextUtils.isEmpty(mTitle);
            // A null or empty title keeps the view in place but GONE.
            mTitleText.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
            mMiddleLayout.addView(mTitleText);
        }
    }

    private Drawable getSelectableItemBackground() {
        // The drawable is resolved from the activity's theme, and the TypedArray is recycled
        // before returning.
        final TypedArray a = mActivity.obtainStyledAttributes(null,
                LibR.styleable.AppTheme, 0, 0);
        final Drawable result = a.getDrawable(
                LibR.styleable.AppTheme_selectableItemBackground);
        a.recycle();
        return result;
    }

    @SuppressWarnings("deprecation")
    private View createActionButtonFromMenuItem(final MenuItem item,
            final int buttonStyleAttribute, final int widthDimension, final View actionView) {
        final int itemId = item.getItemId();
        final ImageButton actionButton = new ImageButton(mActivity, null,
                buttonStyleAttribute);
        // The button takes the menu item's id, its width comes from the dimension resource, and it
        // fills the bar's height.
        actionButton.setId(itemId);
        actionButton.setLayoutParams(new ViewGroup.LayoutParams(
                (int) mActivity.getResources().getDimension(widthDimension),
                LayoutParams.FILL_PARENT));

        actionButton.setImageDrawable(item.getIcon());
        actionButton.setBackgroundDrawable(getSelectableItemBackground());
        actionButton.setScaleType(ImageView.ScaleType.CENTER);
        // The item title serves as content description because the button shows only an icon.
        actionButton.setContentDescription(item.getTitle());
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Items without an action view report a selection; items with one expand that view
                // instead.
                if (actionView == null) {
                    mActivity.onMenuItemSelected(0, item);
                } else {
                    TopActionBarViewFroyo.this.setActionViewExpanded(
                            item.getItemId(), actionView, true);
                }
            }
        });
        return actionButton;
    }

    /**
     * Used to expand/collapse a menu item that has an action view.
     *
     * @param menuItemId The menu item id to process.
     * @param actionView The action view to process.
     * @param expand True if the item should be expanded.
     */
    void setActionViewExpanded(int menuItemId, View actionView, boolean expand) {
        // Order matters: mExpandedItemId and mExpandedView are updated before updateHomeAsUp and
        // updateActionButtonsVisibility, which both read them.
        actionView.setVisibility(expand ? View.VISIBLE : View.GONE);
        if (expand) {
            mExpandedItemId = menuItemId;
            setExpandedView(actionView);
            if (actionView instanceof CollapsibleActionView) {
                ((CollapsibleActionView) actionView).onActionViewExpanded();
            }
        } else {
            mExpandedItemId = MENU_ITEM_ID_NONE;
            setExpandedView(null);
            if (actionView instanceof CollapsibleActionView) {
                ((CollapsibleActionView) actionView).onActionViewCollapsed();
            }
        }
        updateHomeAsUp();
        updateActionButtonsVisibility();
    }

    public int getDisplayOptions() {
        return mDisplayOptions;
    }

    private void updateHomeAsUp() {
        // The up indicator shows when bit 4 is set or while any action view is expanded.
        final boolean isUp = (mDisplayOptions & 4) != 0
                || mExpandedView != null;
        mHomeLayout.setUp(isUp);
    }

    void setDisplayOptions(int options) {
        // flag holds the changed bits. For example, going from 10 to 14 gives 10 ^ 14 = 4, so only
        // the home visibility and up indicator are refreshed.
        final int flag = mDisplayOptions == -1 ? -1 : mDisplayOptions ^ options;
        mDisplayOptions = options;
        if ((flag & DISPLAY_RELAYOUT_MASK) != 0) {
            // Home visibility is reapplied from bit 2 whenever any bit covered by
            // DISPLAY_RELAYOUT_MASK changes.
            final int visibility = (options & 2) != 0 ? View.VISIBLE
                    : View.GONE;
            mHomeLayout.setVisibility(visibility);
            if ((flag & 4) != 0) {
                updateHomeAsUp();
            }
            if ((flag & 1) != 0) {
                mHomeLayout.setIcon(mIcon);
            }
            if ((flag & 8) != 0) {
                // Going through setTitle means the title is not rebuilt while a custom or expanded
                // view occupies the middle area.
                setTitle(mTitle);
            }
            requestLayout();
        }
        // A disabled home view gets no description; otherwise bit 4 picks the up text over the
        // home text.
        if (!mHomeLayout.isEnabled()) {
            mHomeLayout.setContentDescription(null);
        } else if ((options & 4) != 0) {
            mHomeLayout.setContentDescription(mActivity.getResources()
                    .getText(LibR.string.action_bar_up_description));
        } else {
            mHomeLayout.setContentDescription(mActivity.getResources()
                    .getText(LibR.string.action_bar_home_description));
        }
    }

    /**
     * Linear search by menu item id; returns null when no tracked item matches.
     */
    private ExtraMenuData findActionItem(int menuItemId) {
        for (final ExtraMenuData itemData : mActionItems) {
            if (itemData.getMenuItem().getItemId() == menuItemId) {
                return itemData;
            }
        }
        return null;
    }

    /**
     * If nothing was expanded, the click becomes a home selection; otherwise it only collapses.
     */
    private final OnClickListener mUpClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!onBackPressed()) {
                mActivity.onMenuItemSelected(0, mHomeItem);
            }
        }
    };

    /**
     * The HomeView class is the on the left top part of the ActionBar, and
     * contains the home button and optionally the back button to indicate the
     * home button goes up a level.
     */
    private static class HomeView extends FrameLayout {
        private ImageView mIconView;
        private View mUpView;
        /**
         * Total horizontal space taken by the up view, margins included, cached during onMeasure.
         */
        private int mUpWidth;

        public HomeView(Context context) {
            this(context, null);
        }

        public HomeView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setUp(boolean isUp) {
            mUpView.setVisibility(isUp ? View.VISIBLE : View.GONE);
        }

        public void setIcon(Drawable icon) {
            mIconView.setImageDrawable(icon);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            // Appending the content description means accessibility events announce the home or up
            // text even though the children are just images.
            boolean dispatched = AccessibilityUtils.dispatchPopulateAccessibiltyEvent(this, event);
            final CharSequence cdesc = getContentDescription();
            if (!TextUtils.isEmpty(cdesc)) {
                event.getText().add(cdesc);
                dispatched = true;
            }
            return dispatched;
        }

        @Override
        protected void onFinishInflate() {
            mUpView = findViewById(LibR.id.ublib_up);
            mIconView = (ImageView) findViewById(LibR.id.ublib_home);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The up view is measured first, and the icon is then measured with mUpWidth already
            // used. For example, an up view 10 wide with margins 2+2 gives 14, and an icon 32 wide
            // with margins 4+4 brings the width to 54.
            measureChildWithMargins(mUpView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            final LayoutParams upLp = (LayoutParams) mUpView.getLayoutParams();
            mUpWidth = upLp.leftMargin + mUpView.getMeasuredWidth() + upLp.rightMargin;
            int width = mUpWidth;
            int height = upLp.topMargin + mUpView.getMeasuredHeight() + upLp.bottomMargin;
            measureChildWithMargins(mIconView, widthMeasureSpec, mUpWidth, heightMeasureSpec, 0);
            final LayoutParams iconLp = (LayoutParams) mIconView.getLayoutParams();
            width += iconLp.leftMargin + mIconView.getMeasuredWidth() + iconLp.rightMargin;
            height = Math.max(height, iconLp.topMargin + mIconView.getMeasuredHeight() +
                    iconLp.bottomMargin);

            // The natural size is then clamped by the specs: with AT_MOST 48 the width becomes 48,
            // and with EXACTLY 60 it becomes 60.
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                    width = Math.min(width, widthSize);
                    break;
                case MeasureSpec.EXACTLY:
                    width = widthSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    break;
            }
            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    height = Math.min(height, heightSize);
                    break;
                case MeasureSpec.EXACTLY:
                    height = heightSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    break;
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The up view is placed at x = 0 and centered vertically.
            final int vCenter = (b - t) / 2;
            final int width = r - l;
            final LayoutParams upLp = (LayoutParams) mUpView.getLayoutParams();
            final int upHeight = mUpView.getMeasuredHeight();
            final int upWidth = mUpView.getMeasuredWidth();
            final int upTop = vCenter - upHeight / 2;
            mUpView.layout(0, upTop, upWidth, upTop + upHeight);

            final int upOffset = upLp.leftMargin + upWidth + upLp.rightMargin;
            final int contentWidth = width - upOffset;
            final LayoutParams iconLp = (LayoutParams) mIconView.getLayoutParams();
            final int iconHeight = mIconView.getMeasuredHeight();
            final int iconWidth = mIconView.getMeasuredWidth();
            // The icon is centered in the space right of the up view, but never closer than its
            // left margin. For example, with l=0, r=100, upOffset=14 and an icon 32 wide, hCenter
            // is 43 and iconLeft is 14 + max(leftMargin, 27), which is 41.
            final int hCenter = (r - (l + upOffset)) / 2;
            final int iconLeft = upOffset + Math.max(iconLp.leftMargin,
                    hCenter - iconWidth / 2);
            // Vertical centering is likewise floored at the icon's top margin.
            final int iconTop = Math.max(iconLp.topMargin, vCenter - iconHeight / 2);
            mIconView.layout(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
        }
    }
}
