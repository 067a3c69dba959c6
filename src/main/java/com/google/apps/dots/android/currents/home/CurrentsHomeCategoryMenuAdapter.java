/*
 * Builds the grouped menu model for an expandable list: each group is a category page, and its
 * children are that page's apps, followed by one customize row when the category has a proto
 * category. After open() registers a shared observer on the edition and breaking-story adapters,
 * every change or invalidation from either one calls sortApps(), which rebuilds the page list in
 * place. Once open() has registered the observer, close() removes it from both adapters and stops
 * their auto-queries. Positions from the list view are checked against the pages list before
 * lookup. The stored group/child selection decides which row is drawn with the selected
 * background.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Feeds an ExpandableListView. Contains groups for each category with one child for each app,
 * plus a Customize Apps child in categories that support it.
 */
public class CurrentsHomeCategoryMenuAdapter extends BaseExpandableListAdapter {

  private static final Logd LOGD = Logd.get(CurrentsHomeCategoryMenuAdapter.class);

  /**
   * Child view types must stay in the range 0 to getChildTypeCount()-1, so row recycling only
   * hands back a view of the same layout.
   */
  private static final int CHILD_TYPE_APP = 0;
  private static final int CHILD_TYPE_CUSTOMIZE = 1; // for the 'Customize Apps' child row
  /**
   * Group view types likewise span 0 to getGroupTypeCount()-1; the special type picks the
   * special-row layout in getGroupView.
   */
  private static final int GROUP_TYPE_SPECIAL = 0; // for group rows with app-specific behavior
  private static final int GROUP_TYPE_CATEGORY = 1; // for regular category group rows
  private final CurrentsHomeEditionAdapter editionAdapter;
  private final CurrentsHomeBreakingStoryAdapter breakingStoryAdapter;
  private final Context context;
  private final DataSetObserver dataSetObserver;
  /**
   * Keeps open() and close() idempotent, so the observer is registered at most once and only
   * unregistered if it was registered.
   */
  private boolean observerRegistered = false;
  /**
   * Index in this list is the group position; sortApps() clears and refills it rather than
   * replacing it.
   */
  private ArrayList<Page> pages = Lists.newArrayList();
  /**
   * -1 means nothing is selected; a valid group with selectedChild of -1 means the group row
   * itself is selected.
   */
  private int selectedGroup = -1;
  private int selectedChild = -1;

  private final int categoryTextColor;
  private final int selectedCategoryTextColor;
  private final int horizontalPadding;
  private final int verticalPadding;

  /**
   * Represents a group row in the ExpandableListView
   */
  private static class Page {
    /**
     * Index in this list is the child position; a customize row, when present, sits just past the
     * end at index appInfos.size().
     */
    final List<AppInfo> appInfos;
    final DotsCategory category;

    public Page(List<AppInfo> appInfos, DotsCategory category) {
      this.appInfos = appInfos;
      this.category = category;
    }

    /**
     * Uses the enum ordinal, so a category keeps the same id across rebuilds, which hasStableIds()
     * relies on.
     */
    public long getId() {
      return category.ordinal();
    }

    public int getTitleId() {
      return category.titleResource;
    }

    /**
     * Only categories with a non-null protoCategory get the extra customize child.
     */
    public boolean hasCustomizeChild() {
      return category.protoCategory != null;
    }
  }

  public CurrentsHomeCategoryMenuAdapter(Context context) {
    this.context = context;
    editionAdapter = new CurrentsHomeEditionAdapter(context);
    breakingStoryAdapter = new CurrentsHomeBreakingStoryAdapter(context);
    // Both callbacks rebuild the pages, so a change or an invalidation from either adapter is
    // handled the same way.
    dataSetObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        sortApps();
      }

      @Override
      public void onInvalidated() {
        sortApps();
      }
    };
    Resources r = context.getResources();
    categoryTextColor = r.getColor(R.color.currents_category_menu_category_text_color);
    selectedCategoryTextColor = r.getColor(R.color.currents_category_menu_app_text_color);
    horizontalPadding = r.getDimensionPixelSize(R.dimen.list_item_half_padding);
    verticalPadding = 0;
  }

  public void open() {
    if (!observerRegistered) {
      // The observer is registered before each auto-query starts, so change notifications from
      // that query reach sortApps().
      breakingStoryAdapter.registerDataSetObserver(dataSetObserver);
      breakingStoryAdapter.startAutoQuery();
      editionAdapter.registerDataSetObserver(dataSetObserver);
      editionAdapter.startAutoQuery();
      observerRegistered = true;
    }
  }

  public void close() {
    if (observerRegistered) {
      breakingStoryAdapter.unregisterDataSetObserver(dataSetObserver);
      breakingStoryAdapter.stopAutoQuery();
      editionAdapter.unregisterDataSetObserver(dataSetObserver);
      editionAdapter.stopAutoQuery();
      observerRegistered = false;
    }
  }

  /**
   * Groups edition entries by category, keeping the edition adapter's order within each category
   * and skipping entries whose summary or category is null. Pages are built only after both
   * adapters have queried once; otherwise the list is left empty.
   */
  private void sortApps() {
    Map<DotsCategory, List<AppInfo>> categoryAppInfos = Maps.newHashMap();
    for (int i = 0; i < editionAdapter.getCount(); i++) {
      DotsShared.ApplicationSummary appSummary = editionAdapter.getAppSummary(i);
      DotsShared.AppFamilySummary appFamilySummary = editionAdapter.getAppFamilySummary(i);
      DotsCategory category = editionAdapter.getAppCategory(i);
      if (appSummary != null && category != null) {
        List<AppInfo> categoryAppInfoList = categoryAppInfos.get(category);
        if (categoryAppInfoList == null) {
          categoryAppInfoList = Lists.newArrayList();
          categoryAppInfos.put(category, categoryAppInfoList);
        }
        categoryAppInfoList.add(new AppInfo(appSummary, appFamilySummary));
      }
    }
    pages.clear();
    // Resulting order: ADD first; then each category, in enum order, that has apps or a breaking
    // story; then SAVED, RECOMMENDED if enabled, and ALL. For example, apps in category A plus a
    // breaking story in B alone gives ADD, A, B, SAVED, ALL.
    if (hasQueriedOnce()) {
      // Add the "Add Apps" item
      pages.add(new Page(Lists.<AppInfo>newArrayList(), DotsCategory.ADD));
      for (DotsCategory mainCategory : DotsCategory.values()) {
        List<AppInfo> appInfos = categoryAppInfos.get(mainCategory);
        // Add a fake app summary if we have a breaking story.
        if (breakingStoryAdapter.hasBreakingStory(mainCategory)) {
          if (appInfos == null) {
            appInfos = Lists.newArrayList();
          }
          // The breaking-story entry is appended after the category's real apps and has no family
          // summary.
          appInfos.add(
              new AppInfo(CurrentsDepend.liveContentUtil().getApplicationSummary(mainCategory),
                  null));
        }
        if (appInfos != null) {
          pages.add(new Page(appInfos, mainCategory));
        }
      }
      pages.add(new Page(Lists.<AppInfo>newArrayList(), DotsCategory.SAVED));
      if (context.getResources().getBoolean(R.bool.enable_recommended)) {
        pages.add(new Page(Lists.<AppInfo>newArrayList(), DotsCategory.RECOMMENDED));
      }
      pages.add(new Page(Lists.<AppInfo>newArrayList(), DotsCategory.ALL));
      notifyDataSetChanged();
    }
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Children are not exposed as objects; callers use getAppInfo, getAppSummary or getAppId
    // instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    long id;
    // App rows take their id from a hash of the app id (0 if the summary is null), the customize
    // row from a fixed resource id, and any other position gets -1.
    if (isChildValidApp(groupPosition, childPosition)) {
      DotsShared.ApplicationSummary appSummary = getAppSummary(groupPosition, childPosition);
      id = (appSummary == null) ? 0 : StringUtil.getLongHash(appSummary.getAppId());
    } else if (isCustomizeChild(groupPosition, childPosition)) {
      id = R.id.customizeAppsChildId;
    } else {
      id = -1;
    }
    return id;
  }

  @Override
  public int getChildTypeCount() {
    return 2;
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    // A child is the customize row only at index appInfos.size() in a page that has one; every
    // other position counts as an app row.
    return isCustomizeChild(groupPosition, childPosition) ? CHILD_TYPE_CUSTOMIZE : CHILD_TYPE_APP;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    if (isCustomizeChild(groupPosition, childPosition)) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context)
            .inflate(R.layout.currents_home_category_menu_customize_row, null);
      }
      DotsTextView titleView = (DotsTextView) convertView.findViewById(R.id.title);
      titleView.setText(titleView.getText() + " ");
    } else {
      if (convertView == null) {
        convertView = LayoutInflater.from(context)
            .inflate(R.layout.currents_home_category_menu_app_row, null);
      }
      DotsCategory category = getCategory(groupPosition);
      DotsShared.ApplicationSummary appSummary = getAppSummary(groupPosition, childPosition);
      if (appSummary == null) {
        LOGD.w("Missing app summary at groupPosition: %d, childPosition: %d", groupPosition,
            childPosition);
      } else {
        CacheableAttachmentView thumbnailAttachmentView = (CacheableAttachmentView) convertView
            .findViewById(R.id.thumbnail);
        setupThumbnail(thumbnailAttachmentView, appSummary, category);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(appSummary.getTitle());
      }
      // The app row is highlighted only when both its group and child positions match the stored
      // selection.
      if (groupPosition == selectedGroup && childPosition == selectedChild) {
        convertView.setBackgroundResource(R.drawable.currents_category_menu_background_selected);
      } else {
        convertView
            .setBackgroundResource(R.drawable.currents_category_menu_app_background_selector);
      }
    }
    // Padding and minimum height are set on every bind, whether the view was just inflated or
    // recycled.
    convertView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    ViewManipulation.of(convertView).setMinimumHeight().toDimension(
        R.dimen.currents_home_row_height);

    return convertView;
  }

  protected void setupThumbnail(CacheableAttachmentView thumbnailAttachmentView,
      DotsShared.ApplicationSummary appSummary, DotsCategory category) {
    int iconSize = context.getResources()
        .getDimensionPixelSize(R.dimen.currents_category_menu_app_icon_size);

    String appId = appSummary.getAppId();
    String iconAttachmentId = appSummary.getIconAttachmentId();
    // The icon is chosen from the app id, the category and the summary's icon attachment id, then
    // applied at the menu icon size.
    IconId iconAppId = IconId.getAppIconId(appId, category, iconAttachmentId);
    iconAppId.apply(thumbnailAttachmentView, iconSize);
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // Example: a page with 3 apps whose category has a proto category reports 4 children, with the
    // customize row at index 3; an invalid group reports 0.
    int numChildren = 0;
    if (isGroupValid(groupPosition)) {
      // Safe to call here only because isGroupValid passed; groupHasCustomizeChild does no bounds
      // check of its own.
      if (groupHasCustomizeChild(groupPosition)) {
        numChildren++;
      }
      numChildren += getPage(groupPosition).appInfos.size();
    }
    return numChildren;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return isGroupValid(groupPosition) ? getPage(groupPosition) : null;
  }

  @Override
  public int getGroupCount() {
    return pages.size();
  }

  @Override
  public int getGroupTypeCount() {
    return 2;
  }

  @Override
  public int getGroupType(int groupPosition) {
    // A group is special only when it is valid, has no children and its category has a non-zero
    // image resource; every other group, invalid ones included, is a category row.
    return isGroupValid(groupPosition) && getChildrenCount(groupPosition) == 0 && getPage(
        groupPosition).category.imageResource != 0 ? GROUP_TYPE_SPECIAL : GROUP_TYPE_CATEGORY;
  }

  @Override
  public long getGroupId(int groupPosition) {
    return isGroupValid(groupPosition) ? getPage(groupPosition).getId() : -1L;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    // The list view recycles group views by group type, so a non-null convertView already has the
    // layout that matches isSpecialRow.
    boolean isSpecialRow = getGroupType(groupPosition) == GROUP_TYPE_SPECIAL;
    if (convertView == null) {
      int rowLayout = isSpecialRow ? R.layout.currents_home_category_menu_special_row :
          R.layout.currents_home_category_menu_category_row;
      convertView = LayoutInflater.from(context).inflate(rowLayout, null);
    }
    if (isGroupValid(groupPosition)) {
      Page page = getPage(groupPosition);
      // Category rows show upper-case titles.
      String title = context.getString(page.getTitleId());
      if (!isSpecialRow) {
        // Uses the default locale, so case rules follow the device language.
        title = title.toUpperCase(Locale.getDefault());
      }
      TextView textView = (TextView) convertView.findViewById(R.id.title);
      WidgetUtil.fastSetText(textView, title);
      if (isSpecialRow) {
        CacheableAttachmentView thumbnailAttachmentView = (CacheableAttachmentView) convertView
            .findViewById(R.id.thumbnail);
        thumbnailAttachmentView.setBackgroundResource(page.category.imageResource);
      }
      // The group row is highlighted only when no child is selected; once a child is selected, its
      // row carries the highlight instead.
      if (selectedChild == -1 && groupPosition == selectedGroup) {
        // Select the group by itself with no selected child.
        convertView.setBackgroundResource(R.drawable.currents_category_menu_background_selected);
        textView.setTextColor(selectedCategoryTextColor);
      } else {
        convertView.setBackgroundResource(isSpecialRow ?
            R.drawable.currents_category_menu_special_background_selector :
            R.drawable.currents_category_menu_category_background_selector);
        // Special rows use the selected text color even when they are not selected.
        textView.setTextColor(isSpecialRow ? selectedCategoryTextColor : categoryTextColor);
      }
      convertView
          .setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
      ViewManipulation.of(convertView).setMinimumHeight().toDimension(
          R.dimen.currents_home_row_height);
    }
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    // Group ids come from category ordinals and app-row ids from app-id hashes, so ids don't shift
    // when pages are rebuilt.
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  public DotsCategory getCategory(int groupPosition) {
    return isGroupValid(groupPosition) ? getPage(groupPosition).category : null;
  }

  /**
   * Linear scan in page order that returns the first page containing the app; a null appId or no
   * match returns null.
   */
  public DotsCategory getAppCategory(String appId) {
    if (appId != null) {
      for (Page page : pages) {
        for (AppInfo ai : page.appInfos) {
          if (appId.equals(ai.getAppId())) {
            return page.category;
          }
        }
      }
    }
    return null;
  }

  private List<AppInfo> getAppInfos(int groupPosition) {
    return isGroupValid(groupPosition) ? getPage(groupPosition).appInfos : null;
  }

  /**
   * Returns null for an invalid group, for the customize row and for any index past the apps.
   */
  public AppInfo getAppInfo(int groupPosition, int childPosition) {
    AppInfo info = null;
    if (isChildValidApp(groupPosition, childPosition)) {
      List<AppInfo> infos = getAppInfos(groupPosition);
      if (infos != null) {
        info = infos.get(childPosition);
      }
    }
    return info;
  }

  public DotsShared.ApplicationSummary getAppSummary(int groupPosition, int childPosition) {
    DotsShared.ApplicationSummary summary = null;
    if (isChildValidApp(groupPosition, childPosition)) {
      List<AppInfo> infos = getAppInfos(groupPosition);
      if (infos != null) {
        summary = infos.get(childPosition).appSummary;
      }
    }
    return summary;
  }

  public String getAppId(int groupPosition, int childPosition) {
    AppInfo info = getAppInfo(groupPosition, childPosition);
    return info == null ? null : info.getAppId();
  }

  /**
   * No bounds check; every caller in this class validates the group position first.
   */
  private Page getPage(int groupPosition) {
    return pages.get(groupPosition);
  }

  /**
   * Returns the app's index among the group's children, or -1 when the group is invalid or the app
   * is absent.
   */
  public int findAppIdChildIndex(int groupPosition, String appId) {
    if (isGroupValid(groupPosition)) {
      List<AppInfo> appInfos = getAppInfos(groupPosition);
      if (appInfos != null) {
        for (int i = 0; i < appInfos.size(); i++) {
          if (appInfos.get(i).getAppId().equals(appId)) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Returns the first group whose category matches by identity, or -1 if the current pages have no
   * such category.
   */
  public int findCategoryGroup(DotsCategory category) {
    for (int i = 0; i < pages.size(); i++) {
      if (pages.get(i).category == category) {
        return i;
      }
    }
    return -1;
  }

  private boolean isGroupValid(int groupPosition) {
    return groupPosition >= 0 && groupPosition < pages.size();
  }

  /**
   * Indexes pages directly, so an out-of-range position throws; isCustomizeChild and
   * getChildrenCount call it only after isGroupValid.
   */
  public boolean groupHasCustomizeChild(int groupPosition) {
    return pages.get(groupPosition).hasCustomizeChild();
  }

  public boolean isCustomizeChild(int groupPosition, int childPosition) {
    return isGroupValid(groupPosition)
        && groupHasCustomizeChild(groupPosition)
        && childPosition == getPage(groupPosition).appInfos.size();
  }

  private boolean isChildValidApp(int groupPosition, int childPosition) {
    return isGroupValid(groupPosition) && childPosition >= 0
        && childPosition < getPage(groupPosition).appInfos.size();
  }

  /**
   * Both arguments are positions, not ids. The method stores the new selection and returns true
   * only if it differs from the old one; it does not call notifyDataSetChanged itself.
   */
  public boolean setSelectedChild(int groupId, int childId) {
    boolean selectionChanged = false;
    if (groupId != selectedGroup || childId != selectedChild) {
      selectedGroup = groupId;
      selectedChild = childId;
      selectionChanged = true;
    }
    return selectionChanged;
  }

  public boolean hasQueriedOnce() {
    // Both the edition and breaking-story adapters have queried at least once.
    return editionAdapter.hasQueriedOnce() && breakingStoryAdapter.hasQueriedOnce();
  }
}
