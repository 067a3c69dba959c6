/*
 * Presents an edition as a two-level tree in which groups are sections from a
 * SectionEntryAdapterProvider and children are entries from per-section EntryAdapters.
 * getChildAdapter fetches each child adapter lazily and caches it under the provider's item id.
 * While the provider has no items, one group with a single placeholder child stands in, and
 * createLoadingView renders it. setAppId switches between a saved-posts provider and a normal one.
 * Any change the provider reports through groupObserver drops all cached child adapters and tells
 * tree observers that the group count changed. close releases the provider and every child
 * observer.
 */
package com.google.apps.dots.android.app.edition;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.EditionActivity;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.ExtendedContentValues;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.widget.LoadingView;
import com.google.apps.dots.android.app.widget.LoadingViewBuilder;
import com.google.apps.dots.android.app.widget.PagedWidgetList;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Map;
import java.util.Set;

public class EditionTreeAdapter implements TreeAdapter {
  private final Context appContext;
  private SectionEntryAdapterProvider sectionEntryAdapterProvider;
  /**
   * Cache of child adapters keyed by the provider's item id for a group, not by position. It is
   * emptied in handleGroupChanged and close.
   */
  private final Map<Long, ChildAdapterHolder> childAdapters = Maps.newHashMap();
  /**
   * Both change and invalidation from the provider lead to the same full reset in
   * handleGroupChanged.
   */
  private final DataSetObserver groupObserver = new DataSetObserver() {

    @Override
    public void onInvalidated() {
      handleGroupChanged();
    }

    @Override
    public void onChanged() {
      handleGroupChanged();
    }
  };

  /**
   * We only want to use a weak reference to {@link TreeDataSetObserver}s so we can safely register
   * them without worrying that they'll leak views/resource.
   */
  private final Set<TreeDataSetObserver> observers = Sets.newHashSet();
  /**
   * Starts true and is set true again whenever setAppId receives a different id; only
   * handleGroupChanged clears it.
   */
  private boolean isLoading = true;
  private String appId;

  public EditionTreeAdapter(Context appContext) {
    this(appContext, null);
  }

  /**
   * Creates the adapter with the given provider, or a default one if it is null.
   */
  public EditionTreeAdapter(Context appContext, SectionEntryAdapterProvider sectionEntryAdapter) {
    AndroidUtil androidUtil = DotsDepend.getInstance(AndroidUtil.class);
    sectionEntryAdapterProvider = sectionEntryAdapter == null ?
        new SectionEntryAdapterProvider(appContext, false) : sectionEntryAdapter;
    // Only the application context is kept, so this adapter holds no reference to an activity.
    this.appContext = appContext.getApplicationContext();
    // appId is still null here, so Objects.equal(null, null) is true and this call changes
    // nothing; the provider keeps its initial state.
    setAppId(null);
    // Every provider this class installs is registered with groupObserver, as also happens after
    // each swap in setAppId.
    sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
  }

  public void setFilter(DotsShared.Item.Value.AltFormat.PostFormat filteredPostFormat) {
    sectionEntryAdapterProvider.setFilter(filteredPostFormat);
  }

  public void unsetFilter() {
    sectionEntryAdapterProvider.unsetFilter();
  }

  public boolean hasTextSection() {
    return sectionEntryAdapterProvider.hasTextSection();
  }

  /**
   * Initialize the adapter with an edition.
   */
  public void setAppId(String appId) {
    // Passing the same id again, including null twice, does nothing and leaves isLoading
    // untouched.
    if (!Objects.equal(appId, this.appId)) {
      this.appId = appId;
      isLoading = true;
      // The current provider's type is tested before any swap, so the branches below compare the
      // new id against the old provider.
      boolean isSavedPostAdapter = sectionEntryAdapterProvider instanceof SavedPostEditionSectionEntryAdapterProvider;

      if (SavedPostCache.isSavedPostEdition(appId)) {
        // The new app ID is for saved-posts (a soft-edition). If the current adapter is not a
        // soft-edition adapter, change to the soft-edition adapter.
        if (!isSavedPostAdapter) {
          // The old provider is unregistered and closed before it is replaced, so its later
          // notifications no longer reach groupObserver.
          closeSectionEntryAdapterProvider();
          sectionEntryAdapterProvider = new SavedPostEditionSectionEntryAdapterProvider(appContext);
          sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
        }
      } else if (isSavedPostAdapter) {
        // The new app isn't saved-posts (a normal edition). If the current adapter is a
        // soft-edition adapter, change to the normal edition adapter.
        closeSectionEntryAdapterProvider();
        sectionEntryAdapterProvider = new SectionEntryAdapterProvider(appContext, false);
        sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
      }
      // Whichever provider is current receives the new id. childAdapters is not cleared here; that
      // happens only in handleGroupChanged or close.
      sectionEntryAdapterProvider.setAppId(appId);
    }
  }

  public void closeSectionEntryAdapterProvider() {
    // The observer is unregistered before close, so no group-change callback runs while the
    // provider shuts down.
    if (sectionEntryAdapterProvider != null) {
      sectionEntryAdapterProvider.unregisterDataSetObserver(groupObserver);
      sectionEntryAdapterProvider.close();
    }
  }

  public boolean hasPages(int groupPosition, int childPosition) {
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    return entryAdapter != null && entryAdapter.hasPages(childPosition);
  }

  @Override
  public int getGroupCount() {
    // Fake group count for loading view.
    return shouldShowLoadingView() ? 1 : sectionEntryAdapterProvider.getCount();
  }

  public String getGroupDisplayName(int groupPosition) {
    // The loading group has no display name.
    return groupPosition == 0 && shouldShowLoadingView() ? null
        : sectionEntryAdapterProvider.getItemDisplayName(groupPosition);
  }

  @Override
  public String getGroupId(int groupPosition) {
    return sectionEntryAdapterProvider.getEntryId(groupPosition);
  }

  public DotsShared.Section getSection(int groupPosition) {
    return sectionEntryAdapterProvider.getSection(groupPosition);
  }

  @Override
  public Object getChildItem(int groupPosition, int childPosition) {
    // Matches the placeholder position only while the provider is empty; the same test is repeated
    // in getEntryView and getChildCount.
    if (groupPosition == 0 && childPosition == 0 && shouldShowLoadingView()) {
      // The loading placeholder has no item.
      return null;
    }
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    return entryAdapter == null ? null : entryAdapter.getItem(childPosition);
  }

  public View getEntryView(int groupPosition, int childPosition, Context context,
      PagedWidgetList.LayoutContext layoutContext) {
    if (groupPosition == 0 && childPosition == 0 && shouldShowLoadingView()) {
      return createLoadingView(context);
    }

    EntryAdapter entryAdapter = getChildAdapter(groupPosition);

    // An empty view is returned when no child adapter exists yet or no edition has been set.
    if (entryAdapter == null || appId == null) {
      // Nothing to show yet, return an empty view.
      return new View(context);
    }

    // For the saved-posts edition, a synthetic application is used only when the context is an
    // EditionActivity. Otherwise the code falls through to the design cache lookup by appId.
    if (SavedPostCache.isSavedPostEdition(appId) && (context instanceof EditionActivity)) {
      return entryAdapter.getEntryView(childPosition, context,
          SavedPostCache.getSavedPostEditionApp(context), layoutContext);
    }

    // The design may not be cached yet, which leads to the empty view below.
    DotsShared.ApplicationDesign appDesign = ApplicationDesignCache.getSingleton().get(appId);
    if (appDesign != null) {
      return entryAdapter.getEntryView(childPosition, context, appDesign.getApplication(),
          layoutContext);
    }

    // No application design available, return an empty view.
    return new View(context);
  }

  @Override
  public String getChildId(int groupPosition, int childPosition) {
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    return entryAdapter != null ? entryAdapter.getEntryId(childPosition) : null;
  }

  public int findGroup(String groupId) {
    // Linear scan over all groups; returns -1 when no id matches.
    for (int i = 0; i < getGroupCount(); i++) {
      String currentId = getGroupId(i);
      if (Objects.equal(groupId, currentId)) {
        return i;
      }
    }

    return -1;
  }

  public int findChildIndex(int groupPosition, String childId) {
    int childCount = getChildCount(groupPosition);
    for (int i = 0; i < childCount; i++) {
      if (Objects.equal(childId, getChildId(groupPosition, i))) {
        return i;
      }
    }
    return -1;
  }

  public EntryAdapter.EntryType getChildEntryType(int groupPosition, int childPosition) {
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    // While the provider is empty, getChildAdapter returns null, because 0 < 0 is false, so the
    // placeholder branch is reached for position (0, 0).
    if (entryAdapter != null) {
      return entryAdapter.getEntryType(childPosition);
    } else if (groupPosition == 0 && childPosition == 0 && shouldShowLoadingView()) {
      return EntryAdapter.EntryType.PLACEHOLDER;
    }

    return null;
  }

  public int getChildEntryVersion(int groupPosition, int childPosition) {
    // Integer.MIN_VALUE is returned when the group has no child adapter.
    int version = Integer.MIN_VALUE;
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    if (entryAdapter != null) {
      version = entryAdapter.getEntryVersion(childPosition);
    }
    return version;
  }

  public int getChildEntryTypeAdjacentCount(int groupPosition, int childPosition) {
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    // Defaults to 1 when the group has no child adapter.
    return entryAdapter != null ? entryAdapter.getEntryTypeAdjacentCount(childPosition) : 1;
  }

  /**
   * If the child is a post, return its PostSummary object. Else return null.
   */
  public DotsShared.PostSummary getChildEntryPostSummary(int groupPosition, int childPosition) {
    ExtendedContentValues values = getChildEntryPostContentValues(groupPosition, childPosition);
    return values != null
        ? (DotsShared.PostSummary) values.get(BasePostSummaryAdapter.POST_SUMMARY_KEY) : null;
  }

  /**
   * If the child is a post, retrieve its ContentValues object. Else return null.
   */
  public ExtendedContentValues getChildEntryPostContentValues(int groupPosition, int childPosition) {
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    // Only SectionPostEntryAdapter children carry post content values; every other entry type
    // yields null.
    if ((entryAdapter != null) && (entryAdapter instanceof SectionPostEntryAdapter)) {
      SectionPostEntryAdapter sectionPostEntryAdapter = (SectionPostEntryAdapter) entryAdapter;
      return sectionPostEntryAdapter.getContentValues(childPosition);
    }
    return null;
  }

  public boolean isDataPending(int groupPosition) {
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    return entryAdapter != null && entryAdapter.isDataPending();
  }

  public boolean isLoading() {
    // True until the first group change, and also whenever the provider is empty, even after
    // isLoading has been cleared.
    return isLoading || shouldShowLoadingView();
  }

  @Override
  public int getChildCount(int groupPosition) {
    // The loading group reports one child; the typed overload below does the same for every entry
    // type.
    if (groupPosition == 0 && shouldShowLoadingView()) {
      // Fake count for loading view.
      return 1;
    }
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    return entryAdapter != null ? entryAdapter.getCount() : 0;
  }

  public int getChildCount(int groupPosition, EntryAdapter.EntryType entryType) {
    if (groupPosition == 0 && shouldShowLoadingView()) {
      // Fake count for loading view.
      return 1;
    }
    EntryAdapter entryAdapter = getChildAdapter(groupPosition);
    return entryAdapter != null ? entryAdapter.getEntryCount(entryType) : 0;
  }

  @Override
  public void registerDataSetObserver(TreeDataSetObserver observer) {
    // Observers are stored wrapped. unregisterDataSetObserver removes a freshly built wrapper, so
    // removal depends on how the wrapper's equals and hashCode treat the wrapped observer in this
    // HashSet.
    observers.add(new WeakTreeDataSetObserver(observer));
  }

  @Override
  public void unregisterDataSetObserver(TreeDataSetObserver observer) {
    observers.remove(new WeakTreeDataSetObserver(observer));
  }

  public void pause() {
    sectionEntryAdapterProvider.pause();
  }

  public void resume() {
    sectionEntryAdapterProvider.resume();
  }

  public void close() {
    closeSectionEntryAdapterProvider();
    // Each child observer is detached before the map is cleared, so closed adapters cannot call
    // back into this tree.
    for (Map.Entry<Long, ChildAdapterHolder> entry : childAdapters.entrySet()) {
      ChildAdapterHolder adapter = entry.getValue();
      adapter.unregister();
    }
    childAdapters.clear();
  }

  private void handleGroupChanged() {
    // Cached adapters are detached and dropped because their item ids and positions may no longer
    // match the provider.
    for (ChildAdapterHolder adapter : childAdapters.values()) {
      adapter.unregister();
    }

    childAdapters.clear();
    // The group structure may have changed in storage (including entry ids) so our sections may
    // have all changed. Reset the adapter. Inform the observers that the sections will need to be
    // be completely recomputed.
    isLoading = false;
    notifyOnGroupCountChange();
  }

  private void notifyOnGroupCountChange() {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupCountChange();
    }
  }

  private void notifyOnGroupChanged(int position) {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupChanged(position);
    }
  }

  private void notifyOnGroupInvalidated(int position) {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupInvalidated(position);
    }
  }

  public EntryAdapter getChildAdapter(int groupPosition) {
    EntryAdapter entryAdapter = null;

    // A position at or beyond the provider count yields null instead of reaching the provider.
    if (groupPosition < sectionEntryAdapterProvider.getCount()) {
      // For example, if group 2 has item id 7, its adapter is cached under 7 with position 2
      // recorded in the holder.
      long groupId = sectionEntryAdapterProvider.getItemId(groupPosition);
      ChildAdapterHolder adapterHolder = childAdapters.get(groupId);
      entryAdapter = adapterHolder != null ? adapterHolder.adapter : null;
      if (entryAdapter == null) {
        entryAdapter = sectionEntryAdapterProvider.getEntryAdapter(groupPosition);
        if (entryAdapter != null) {
          // Only non-null adapters are cached, so a null result is requested from the provider
          // again on the next call.
          childAdapters.put(groupId, new ChildAdapterHolder(entryAdapter, groupPosition));
        }
      }
    }
    return entryAdapter;
  }

  private boolean shouldShowLoadingView() {
    // The placeholder shows whenever the provider reports no items.
    return sectionEntryAdapterProvider.getCount() <= 0;
  }

  private LoadingView createLoadingView(Context context) {
    return new LoadingViewBuilder(context).setMessage(R.string.fetching_lastest_stories)
        .build();
  }

  private class ChildAdapterHolder {
    public final EntryAdapter adapter;
    /**
     * Captured when the holder is created and never updated; the cache is rebuilt after each group
     * change.
     */
    public int groupPosition;
    public DataSetObserver observer;

    public ChildAdapterHolder(EntryAdapter adapter, int groupPosition) {
      this.adapter = adapter;
      this.groupPosition = groupPosition;
      observer = new DataSetObserver() {

        @Override
        public void onChanged() {
          super.onChanged();
          // Notifications are dropped for positions that no longer exist. For example, a holder at
          // position 5 stays silent once the provider count falls to 3.
          if (isGroupStillValid()) {
            notifyOnGroupChanged(ChildAdapterHolder.this.groupPosition);
          }
        }

        @Override
        public void onInvalidated() {
          super.onInvalidated();
          if (isGroupStillValid()) {
            notifyOnGroupInvalidated(ChildAdapterHolder.this.groupPosition);
          }
        }

        private boolean isGroupStillValid() {
          return ChildAdapterHolder.this.groupPosition < sectionEntryAdapterProvider.getCount();
        }
      };

      adapter.registerDataSetObserver(observer);
    }

    public void unregister() {
      // The observer is set to null after unregistering, so a second call does nothing.
      if (adapter != null && observer != null) {
        adapter.unregisterDataSetObserver(observer);
        observer = null;
      }
    }
  }
}
