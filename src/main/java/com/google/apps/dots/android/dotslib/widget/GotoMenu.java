/*
 * Builds a table-of-contents menu: the constructor inflates a layout, finds its list, shadow and
 * container views, adds a header only when util reports magazines, and wraps everything in a
 * full-size layer whose click hides the menu. setContentListView styles the expandable list, fills
 * the header, installs a new GotoAdapter that handles child and group clicks, expands every group,
 * then swaps adapters so the old one is closed and the new one opened. showGoto sizes the
 * container by device class and orientation and shows the menu. Visibility changes run an optional
 * callback.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.GotoAdapter;
import com.google.apps.dots.android.dotslib.edition.EditionTreeAdapter;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.protos.dots.DotsShared;

/**
 * A goto menu with a goto header and an expandable list of sections and stories.
 */
public class GotoMenu extends FrameLayout {
  /**
   * Not final because dotsDepend assigns these inside the constructor.
   */
  private AndroidUtil util;
  private Navigator navigator;

  private final RelativeLayout rootView;
  private final ExpandableListView listView;
  private final ImageView tabloidShadow;
  private final FrameLayout gotoView;
  private final View gotoHeader;
  private final TextView gotoHeaderTextView;
  private GotoAdapter gotoAdapter;
  private Runnable visibilityRunnable;

  /**
   * Called first in the constructor, since util decides the header and margin setup that follows.
   */
  private void dotsDepend() {
    util = DotsDepend.util();
    navigator = DotsDepend.navigator();
  }

  public GotoMenu(Context context) {
    this(context, null, 0);
  }

  public GotoMenu(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GotoMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dotsDepend();
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // Inflated with no parent; setUpView attaches it later inside a clickable wrapper.
    rootView = (RelativeLayout) layoutInflater.inflate(R.layout.goto_activity, null);
    gotoView = (FrameLayout) rootView.findViewById(R.id.gotoView);
    listView = (ExpandableListView) rootView.findViewById(R.id.list);
    // Add Jank Busting
    listView.setOnScrollListener(new JankBustinOnScrollListener());
    tabloidShadow = (ImageView) rootView.findViewById(R.id.tabloidShadow);
    // The header fields are final, so both branches assign them; outside magazines they stay null
    // and addHeaderView returns early.
    if (util.isMagazines()) {
      gotoHeader = layoutInflater.inflate(R.layout.goto_header, null);
      gotoHeaderTextView = (TextView) gotoHeader.findViewById(R.id.goto_contents);
      listView.addHeaderView(gotoHeader);
    } else {
      gotoHeader = null;
      gotoHeaderTextView = null;
    }

    // Add extra top margin to goto list view content.
    if (util.deviceHasStatusBar() && util.useSlidingStatusBar()) {
      // The cast requires the list's params from the inflated layout to be margin params; the top
      // margin grows by the status bar height so the list starts below it.
      MarginLayoutParams listViewParams = (MarginLayoutParams) listView.getLayoutParams();
      listViewParams.topMargin += util.getStatusBarHeight();
    }

    setUpView(rootView);
  }

  /** Show the table of contents list in the goto menu. */
  public void setContentListView(final DotsShared.Application application,
      final EditionTreeAdapter treeAdapter,
      final DotsShared.Item.Value.AltFormat.PostFormat currentPostFormat,
      String currentSectionId) {
    // Remove Dividers
    listView.setDivider(null);
    listView.setChildDivider(null);
    listView.setDividerHeight(0);
    listView.setVerticalFadingEdgeEnabled(false);
    listView.setVisibility(View.VISIBLE);
    listView.setChildIndicator(null);
    listView.setGroupIndicator(null);
    // A transparent cache hint stops the list from drawing a solid colour while scrolling.
    listView.setCacheColorHint(0);
    listView.setSelector(R.drawable.flat_list_selector);

    addHeaderView(application, treeAdapter);

    // A new adapter is built on every call; setGotoAdapter closes the previous one.
    final GotoAdapter adapter = new GotoAdapter(treeAdapter, application.getAppId(),
        currentPostFormat);

    listView.setAdapter(adapter);
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(
          ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The menu's context must be a DotsActivity, or this cast throws on click.
        adapter.showChildItem((DotsActivity) getContext(), groupPosition, childPosition);
        // Returning true marks the click handled, so the list takes no default action.
        return true;
      }
    });
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(
          ExpandableListView parent,View v, int groupPosition, long id) {
        // Returning true also stops a tap from collapsing the group, so the groups expanded below
        // stay open.
        adapter.showGroupItem((DotsActivity) getContext(), groupPosition);
        return true;
      }
    });
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      listView.expandGroup(i);
    }
    listView.setVisibility(View.VISIBLE);

    setGotoAdapter(adapter);
  }

  private void addHeaderView(final DotsShared.Application application,
      final EditionTreeAdapter treeAdapter) {
    // Returns when there is no application or no header, which exists only for magazines.
    if (application == null || gotoHeader == null) {
      // Only implemented for magazines.
      return;
    }
    // Show the first group's name when its first child is a table of contents.
    EntryAdapter.EntryType childType = treeAdapter.getChildEntryType(0, 0);
    // The header shows the first group's name only when that group's first child is a table of
    // contents; otherwise the text is hidden.
    if (childType == EntryAdapter.EntryType.TOC) {
      String title = treeAdapter.getGroupDisplayName(0);
      gotoHeaderTextView.setText(title);
      gotoHeaderTextView.setVisibility(View.VISIBLE);
    } else {
      gotoHeaderTextView.setVisibility(View.GONE);
    }

    // Link to the first section in the tree.
    final String appId = application.getAppId();
    gotoHeader.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The group id is read when clicked, so it follows the adapter's state at that time.
        navigator.showSection(getContext(), appId, treeAdapter.getGroupId(0));
      }
    });
  }

  private boolean isTablet() {
    return util.getDeviceCategory().isTablet();
  }

  /**
   * Passing null closes the current adapter and leaves none open.
   */
  private void setGotoAdapter(GotoAdapter gotoAdapter) {
    if (this.gotoAdapter != null) {
      this.gotoAdapter.close();
    }
    this.gotoAdapter = gotoAdapter;
    if (this.gotoAdapter != null) {
      this.gotoAdapter.open();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The field keeps its reference after closing.
    if (gotoAdapter != null) {
      gotoAdapter.close();
    }
  }

  public void showGoto() {
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    int deviceWidth = metrics.widthPixels;
    int deviceHeight = metrics.heightPixels;
    int width;
    // Example: a 1200-pixel-wide portrait tablet gets 1200 * 2 / 3 = 800; a 1080-pixel phone gets
    // 1080 * 9 / 10 = 972.
    if (isTablet()) {
      boolean isLandscape = deviceWidth > deviceHeight;
      if (isLandscape) {
        width = deviceWidth / 2;
      } else {
        // Multiplying before dividing matters: 2 / 3 alone is 0 in integer maths.
        width = deviceWidth * 2 / 3;
      }
    } else {
      width = deviceWidth * 9 / 10;
    }
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
    tabloidShadow.setVisibility(View.VISIBLE);
    gotoView.setLayoutParams(params);
    // Goes through the override below, so the callback fires if the menu was hidden.
    setVisibility(View.VISIBLE);
  }

  // Wraps the goto view in a full-size layout that hides the menu when clicked.
  private void setUpView(View gotoCatcher) {
    // This layer fills the whole menu; a click that reaches it hides the menu.
    RelativeLayout gotoButton = new RelativeLayout(getContext());
    ViewGroup.MarginLayoutParams layoutParams = new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                                                       LayoutParams.MATCH_PARENT);

    gotoButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hides through the override, so the visibility callback runs here too.
        setVisibility(View.INVISIBLE);
      }
    });
    gotoButton.setBackgroundResource(R.drawable.goto_background);
    gotoButton.addView(gotoCatcher);
    addView(gotoButton, layoutParams);
  }

  /**
   * Holds a single runnable; a new call replaces it and null turns it off.
   */
  public void setOnVisibilityChangedRunnable(Runnable runnable) {
    visibilityRunnable = runnable;
  }

  @Override
  public void setVisibility(int visibility) {
    // Fires only on a real change and before the change is applied, so getVisibility inside the
    // runnable still returns the old value.
    if (visibilityRunnable != null && visibility != getVisibility()) {
      visibilityRunnable.run();
    }
    super.setVisibility(visibility);
  }
}
