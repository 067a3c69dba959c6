package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.widget.AnimatedExpandableListView;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Custom expandable list view for the categories menu. Each group is a category and its children
 * are the apps in that category, optionally followed by a customize entry. Tapping the "Add"
 * group notifies the event handler instead of changing the selection.
 */
public class CurrentsHomeCategoryMenu
    extends AnimatedExpandableListView {

  private static final Logd LOGD = Logd.get(CurrentsHomeCategoryMenu.class);

  public interface EventHandler {

    /**
     * Collection has been updated w/ provided {@code categoryAndApps}.
     */
    void onCategoryMenuCollectionUpdated(List<CategoryAndApp> categoryAndApps);

    /**
     * The category menu user has made a selection which means the {@code category} and {@code
     * appId} are now the new desired state. {@code appId} may be {@code null} when a top level
     * category is selected.
     */
    void onCategoryMenuSelectionUpdated(DotsCategory category, String appId);

    /**
     * The category menu is requesting the handler close the menu.
     */
    void onRequestMenuClose();

    /**
     * The "Add" group has been selected.
     */
    void onCategoryMenuAddSelected();

    /**
     * App customization settings have been selected for editing.
     */
    void onCategoryMenuCustomizeSelected(DotsCategory category);
  }

  // The desired state is a pair of a top level category and an app within it. A null app id
  // represents a selection of the top-level category.
  private DotsCategory desiredCategory = DotsCategory.NEWS;
  private String desiredAppId = null;

  private EventHandler eventHandler;
  private final CurrentsHomeCategoryMenuAdapter adapter;
  private DataSetObserver observer;

  /**
   * Selectable means a non-null category whose group currently has at least one child.
   */
  private boolean isSelectableCategory(DotsCategory category, int group) {
    return category != null && adapter.getChildrenCount(group) > 0;
  }

  public CurrentsHomeCategoryMenu(Context context) {
    this(context, null, 0);
  }

  public CurrentsHomeCategoryMenu(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CurrentsHomeCategoryMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setDivider(null);
    setChildDivider(null);
    setDividerHeight(0);
    setVerticalFadingEdgeEnabled(false);
    setChildIndicator(null);
    setGroupIndicator(null);
    setCacheColorHint(0);

    adapter = new CurrentsHomeCategoryMenuAdapter(context);
    setAdapter(adapter);
    observer = new DataSetObserver() {
      @Override
      public void onChanged() {
        // Data changes rebuild the view state with other groups collapsed, and only then report
        // the new collection.
        updateViewState(true);
        notifyCollectionUpdated();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    // The observer is registered before open(), so a change started by the first load is seen.
    adapter.registerDataSetObserver(observer);
    adapter.open();

    setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView expandableListView, View view, int group,
          int child, long id) {
        // Child taps are ignored during animation, but they are still consumed.
        if (!isAnimating() && eventHandler != null) {
          DotsCategory category = getCategory(group);
          if (adapter.isCustomizeChild(group, child)) {
            eventHandler.onCategoryMenuCustomizeSelected(category);
          } else {
            eventHandler.onRequestMenuClose();
            String appId = getAppId(group, child);
            eventHandler.onCategoryMenuSelectionUpdated(category, appId);
          }
        }
        return true;
      }
    });
    setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView expandableListView, View view, int group,
          long id) {
        boolean shouldRequestClose = false;
        DotsCategory category = getCategory(group);

        // The Add group never expands and never changes the desired state. It is handled even
        // while animating.
        if (category == DotsCategory.ADD) {
          eventHandler.onCategoryMenuAddSelected();
        } else if (!isAnimating()) {
          boolean wasSelected = isGroupExpanded(group);
          boolean isSelectableCategory = isSelectableCategory(category, group);
          String appId;
          // A category with children is selected as a whole, with a null app id. Otherwise the
          // first child's app id is used.
          if (isSelectableCategory) {
            appId = null;
          } else {
            appId = getAppId(group, 0);
          }

          // Close the menu when an expanded group is tapped with no app selected, or when a group
          // without children has no app to select.
          if (wasSelected && desiredAppId == null || !isSelectableCategory && appId == null) {
            shouldRequestClose = true;
          }
          // Tapping the expanded group of a selectable category while the category itself is
          // selected only collapses it. No selection or close event is sent, so shouldRequestClose
          // is not used on this path.
          if (wasSelected && isSelectableCategory && desiredAppId == null) {
            collapseGroup(group);
          } else {
            expandGroup(group);
            if (eventHandler != null) {
              eventHandler.onCategoryMenuSelectionUpdated(category, appId);
              if (shouldRequestClose) {
                eventHandler.onRequestMenuClose();
              }
            }
          }
        }
        return true;
      }
    });
  }

  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  /**
   * Returns null for group positions. Only child positions map to an app summary.
   */
  public DotsShared.ApplicationSummary getAppSummary(long packedPosition) {
    DotsShared.ApplicationSummary summary = null;
    if (getPackedPositionType(packedPosition) == PACKED_POSITION_TYPE_CHILD) {
      int group = getPackedPositionGroup(packedPosition);
      int child = getPackedPositionChild(packedPosition);
      summary = adapter.getAppSummary(group, child);
    }
    return summary;
  }

  private void notifyCollectionUpdated() {
    if (eventHandler != null) {
      List<CategoryAndApp> categoryAndApps = getCategoriesAndApps();
      eventHandler.onCategoryMenuCollectionUpdated(categoryAndApps);
    }
  }

  /**
   * This counts every child except customize entries, across all groups.
   */
  public int getEditionCount() {
    int count = 0;
    int i, j;
    for (i = 0; i < adapter.getGroupCount(); i++) {
      for (j = 0; j < adapter.getChildrenCount(i); j++) {
        if (!adapter.isCustomizeChild(i, j)) {
          count += 1;
        }
      }
    }
    return count;
  }

  /**
   * Each group adds one entry with a null app, then one per app. A group with two apps and a
   * customize entry adds three entries.
   */
  private List<CategoryAndApp> getCategoriesAndApps() {
    List<CategoryAndApp> result = Lists.newArrayList();
    int i, j;
    for (i = 0; i < adapter.getGroupCount(); i++) {
      DotsCategory category = adapter.getCategory(i);
      result.add(new CategoryAndApp(category, null));
      for (j = 0; j < adapter.getChildrenCount(i); j++) {
        if (!adapter.isCustomizeChild(i, j)) {
          result.add(new CategoryAndApp(category, adapter.getAppSummary(i, j)));
        }
      }
    }
    return result;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (adapter != null) {
      adapter.close();
    }
  }

  public void setDesiredState(DotsCategory category, String appId,
      boolean collapseAllOtherGroups) {
    LOGD.i("setDesiredState: %s %s %b", category, appId, collapseAllOtherGroups);
    // An unchanged state is not reapplied unless collapseAllOtherGroups forces it.
    if (collapseAllOtherGroups || desiredCategory != category
        || !Objects.equal(desiredAppId, appId)) {
      desiredCategory = category;
      desiredAppId = appId;
      // collapseAllOtherGroups also decides between selecting the row and only scrolling to it.
      updateViewState(collapseAllOtherGroups);
    }
  }

  public DotsCategory getCategory(int group) {
    return adapter.getCategory(group);
  }

  public DotsCategory getAppCategory(String appId) {
    return adapter.getAppCategory(appId);
  }

  public String getAppId(int group, int child) {
    return adapter.getAppId(group, child);
  }

  public AppInfo getAppInfo(DotsCategory category, String appId) {
    int group = adapter.findCategoryGroup(category);
    int child = adapter.findAppIdChildIndex(group, appId);
    return adapter.getAppInfo(group, child);
  }

  /**
   * Update the view state to reflect the desired category and sub-category. If the desired
   * sub-category for a given category is not available, it defaults to the group item.
   */
  private void updateViewState(boolean setSelected) {
    int i;
    DotsCategory grpCat;
    boolean desiredVisible = false;
    LOGD.i("Updating view state: %s %s %b", desiredCategory, desiredAppId, setSelected);
    // defaultGroup stays -1 when every group is Add or there are no groups, and then no fallback
    // happens.
    int defaultGroup = -1;
    for (i = 0; i < adapter.getGroupCount(); i++) {
      grpCat = adapter.getCategory(i);
      if (defaultGroup < 0 && !grpCat.equals(DotsCategory.ADD)) {
        defaultGroup = i;
      }
      if (grpCat == desiredCategory) {
        desiredVisible = true;
        expandGroup(i);
        // A null app id maps to -1, which selects the group row itself.
        int childIndex = desiredAppId == null ? -1
            : adapter.findAppIdChildIndex(i, desiredAppId);
        internalSetSelection(i, childIndex, setSelected);
      } else if (setSelected) {
        collapseGroup(i);
      }
    }
    // If the desired category is not present, select the first available non-add group and
    // show home for that category.
    if (!desiredVisible && defaultGroup >= 0 && adapter.hasQueriedOnce()) {
      expandGroup(defaultGroup);
      internalSetSelection(defaultGroup, -1, setSelected);
      // This navigates away from the requested category. It can run from any data change, because
      // onChanged calls updateViewState.
      CurrentsDepend.currentsNavigator()
          .showHome(getContext(), new CurrentsHomeState(getCategory(defaultGroup), null, 0));
    }
  }

  private void internalSetSelection(final int group, int child, boolean setSelected) {
    long targetPos = (child == -1 ? getPackedPositionForGroup(group)
        : getPackedPositionForChild(group, child));
    final int flatListPosition = getFlatListPosition(targetPos);
    if (setSelected) {
      // The selection is queued with post() so it runs after the expand and collapse calls of this
      // pass have finished. The flat position is captured now, from the current expansion state.
      post(new Runnable() {
        @Override
        public void run() {
          selectFlatListPosition(flatListPosition);
        }
      });
    } else {
      // Without setSelected, the list only scrolls and the list selection is untouched.
      smoothScrollToPosition(flatListPosition);
    }
    // Views are redrawn only when the adapter reports that the selected child changed.
    if (adapter.setSelectedChild(group, child)) {
      invalidateViews();
    }
  }

  private void selectFlatListPosition(int position) {
    setSelection(position);
    View v = getChildAt(position);
    if (v != null) {
      v.requestFocus();
    }
  }

  /**
   * open() and close() follow the host's resume and pause. close() also runs on detach.
   */
  public void onResume() {
    adapter.open();
  }

  public void onPause() {
    adapter.close();
  }

  /**
   * Returns the {@code appId}'s starting at {@code startAppId} in {@code category}, followed by
   * those of all later categories. Customize entries and null or fake app ids are skipped.
   */
  public List<String> getRemainingAppIdsFrom(DotsCategory category, String startAppId) {
    int startGroup = adapter.findCategoryGroup(category);
    int startChild = adapter.findAppIdChildIndex(startGroup, startAppId);
    List<String> result = Lists.newArrayList();
    int i, j;
    // The start app itself is included when it is not a customize entry or a null or fake id.
    for (j = startChild; j < adapter.getChildrenCount(startGroup); j++) {
      if (!adapter.isCustomizeChild(startGroup, j)) {
        String appId = adapter.getAppId(startGroup, j);
        if (!ObjectId.isNullOrFakeAppId(appId)) {
          result.add(appId);
        }
      }
    }
    for (i = startGroup + 1; i < adapter.getGroupCount(); i++) {
      for (j = 0; j < adapter.getChildrenCount(i); j++) {
        if (!adapter.isCustomizeChild(i, j)) {
          String appId = adapter.getAppId(i, j);
          if (!ObjectId.isNullOrFakeAppId(appId)) {
            result.add(appId);
          }
        }
      }
    }
    return result;
  }

  /**
   * The menu is considered set up once its adapter has been queried at least once.
   */
  public boolean isSetupComplete() {
    return adapter.hasQueriedOnce();
  }
}
