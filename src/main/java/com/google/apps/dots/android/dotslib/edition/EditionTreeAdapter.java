/*
 * Shows an edition as a two-level tree whose groups are sections from a
 * SectionEntryAdapterProvider and whose children are entries of each section's EntryAdapter.
 * getChildAdapter creates child adapters lazily and caches them by the provider's item id. Each
 * cached adapter gets an observer that reports its changes to the tree observers as a change or
 * invalidation of its group index. When the provider's group data changes, all cached child
 * adapters are dropped, observers hear of a group count change, and each group's adapter is built
 * again. While the provider has no groups, the tree shows one group holding a single loading
 * placeholder.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.LoadingView;
import com.google.apps.dots.android.dotslib.widget.LoadingViewBuilder;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Map;
import java.util.Set;

public class EditionTreeAdapter implements TreeAdapter {
  private static final Logd LOGD = Logd.get(EditionTreeAdapter.class);

  private String appId;
  private final Context appContext;

  /**
   * Observers are wrapped in a new WeakTreeDataSetObserver on both register and unregister, so
   * removal only finds the entry when the wrapper's equality matches on the wrapped observer.
   */
  private final Set<TreeDataSetObserver> observers = Sets.newHashSet();
  /**
   * True until the first group change arrives and set again whenever the app id changes;
   * isLoading() also reports true while the provider has no groups.
   */
  private boolean isLoading = true;
  /**
   * Marks the current provider as closed so it is not closed twice and so setAppId replaces it
   * instead of reusing it.
   */
  private boolean providerClosed = false;
  
  /**
   * Change and invalidation of the group list take the same path: drop cached child adapters and
   * report a group count change.
   */
  private final DataSetObserver groupObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      handleGroupChanged();
    }

    @Override
    public void onInvalidated() {
      handleGroupChanged();
    }
  };

  private class ChildAdapterHolder {
    public final EntryAdapter adapter;
    /**
     * Position captured when the adapter was cached and not updated afterwards; handleGroupChanged
     * discards every holder on any group change.
     */
    public int groupIndex;
    public DataSetObserver observer;

    public ChildAdapterHolder(EntryAdapter adapter, int groupIndex) {
      this.adapter = adapter;
      this.groupIndex = groupIndex;

      // Forward on the onChanges from the child to the group changes.
      this.observer = new DataSetObserver() {
        private boolean isGroupStillValid() {
          // Drops notifications whose stored index lies past the provider's current count, e.g.
          // index 4 after the provider shrinks to 3 groups; these are only logged.
          return ChildAdapterHolder.this.groupIndex < sectionEntryAdapterProvider.getCount();
        }

        @Override
        public void onChanged() {
          super.onChanged();
          if (isGroupStillValid()) {
            notifyOnGroupChanged(ChildAdapterHolder.this.groupIndex);
          } else {
            LOGD.d("onChanged not called for %d", ChildAdapterHolder.this.groupIndex);
          }
        }

        @Override
        public void onInvalidated() {
          super.onInvalidated();
          if (isGroupStillValid()) {
            notifyOnGroupInvalidated(ChildAdapterHolder.this.groupIndex);
          } else {
            LOGD.d("onInvalidated not called for %d", ChildAdapterHolder.this.groupIndex);
          }
        }
      };
      adapter.registerDataSetObserver(observer);
    }

    public void unregister() {
      // Nulling the observer makes a second unregister call do nothing.
      if (adapter != null && observer != null) {
        adapter.unregisterDataSetObserver(observer);
        observer = null;
      }
    }
  }

  /**
   * Keyed by the provider's item id for a group, not by its position.
   */
  private final Map<Long, ChildAdapterHolder> childAdapters = Maps.newHashMap();
  private SectionEntryAdapterProvider sectionEntryAdapterProvider;

  public EditionTreeAdapter(Context context, SectionEntryAdapterProvider provider) {
    this.sectionEntryAdapterProvider = (provider != null) ? provider
        : new SectionEntryAdapterProvider(context, false);
    // The application context is kept because setAppId uses it to build replacement providers.
    appContext = context.getApplicationContext();
    // appId starts as null, so this call finds the ids equal and changes nothing.
    setAppId(null);
    sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
  }
  
  public EditionTreeAdapter(Context appContext) {
    this(appContext, null);
  }
  
  public void setFilter(DotsShared.Item.Value.AltFormat.PostFormat postFormat) {
    sectionEntryAdapterProvider.setFilter(postFormat);
  }
  
  public void unsetFilter() {
    sectionEntryAdapterProvider.unsetFilter();
  }
  
  public boolean hasTextSection() {
    return sectionEntryAdapterProvider.hasTextSection();
  }
  
  public void setAppId(String appId) {
    LOGD.d("setAppId - new: %s, old: %s", appId, this.appId);
    // A repeated id, including null after null, is ignored, so the provider is neither swapped nor
    // reset.
    if (!Objects.equal(appId, this.appId)) {
      this.appId = appId;
      isLoading = true;
      
      boolean keepProvider = false;
      boolean wasSavedEdition =
          sectionEntryAdapterProvider instanceof SavedPostEditionSectionEntryAdapterProvider;
      // The provider is swapped only when moving between the saved-post edition and other
      // editions, or when the provider was closed. Between two regular editions an open provider is
      // kept and only receives the new id.
      if (SavedPostCache.isSavedPostEdition(appId)) {
        keepProvider = wasSavedEdition && !providerClosed;
        if (!keepProvider) {
          closeSectionEntryAdapterProvider();
          sectionEntryAdapterProvider = new SavedPostEditionSectionEntryAdapterProvider(appContext);
          sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
        }
      } else if (wasSavedEdition || providerClosed) {
        closeSectionEntryAdapterProvider();
        sectionEntryAdapterProvider = new SectionEntryAdapterProvider(appContext, false);
        sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
      }
      // Either a new provider was just made or the kept one was open, so the flag is false in
      // every case afterwards.
      providerClosed = false;
      // The provider receives the new id on every path through this branch, null included.
      sectionEntryAdapterProvider.setAppId(appId);
    }
  }
  
  public void closeSectionEntryAdapterProvider() {
    LOGD.d("closeSectionEntryAdapterProvider");
    if (sectionEntryAdapterProvider != null && !providerClosed) {
      sectionEntryAdapterProvider.unregisterDataSetObserver(groupObserver);
      sectionEntryAdapterProvider.close();
      providerClosed = true;
    }
  }
  
  public boolean hasPages(int groupPosition, int childPosition) {
    EntryAdapter child = getChildAdapter(groupPosition);
    return (child != null) ? child.hasPages(childPosition) : false;
  }

  @Override
  public int getGroupCount() {
    // A single placeholder group stands in while the provider has no groups.
    return shouldShowLoadingView() ? 1 : sectionEntryAdapterProvider.getCount();
  }

  public String getGroupDisplayName(int groupPosition) {
    // The placeholder group has no display name; every other position asks the provider.
    return groupPosition == 0 && shouldShowLoadingView() ? null : sectionEntryAdapterProvider
        .getItemDisplayName(groupPosition);
  }

  @Override
  public String getGroupId(int groupPosition) {
    // Unlike the display name, this does not special-case the loading group and asks the provider
    // directly.
    return sectionEntryAdapterProvider.getEntryId(groupPosition);
  }

  public DotsShared.Section getSection(int groupPosition) {
    return sectionEntryAdapterProvider.getSection(groupPosition);
  }

  @Override
  public Object getChildItem(int groupPosition, int childPosition) {
    if (groupPosition == 0 && childPosition == 0 && shouldShowLoadingView()) {
      // Dummy loading placeholder view
      return null;
    }
    EntryAdapter childAdapter = getChildAdapter(groupPosition);
    return childAdapter != null ? childAdapter.getItem(childPosition) : null;
  }
  
  public View getEntryView(int group, int position, Context context,
      PagedWidgetList.LayoutContext layoutContext) {
    View view;
    if (group == 0 && position == 0 && shouldShowLoadingView()) {
      view = createLoadingView(context);
    } else {
      EntryAdapter entry = getChildAdapter(group);
      if (entry != null && appId != null) {
        // Inside EditionActivity the saved-post edition takes its app from SavedPostCache; every
        // other case needs the cached design for appId.
        if (SavedPostCache.isSavedPostEdition(appId) && context instanceof EditionActivity) {
          return entry.getEntryView(position, context,
              SavedPostCache.getSavedPostEditionApp(context), layoutContext);
        } else {
          DotsShared.ApplicationDesign design = DotsDepend.appDesignCache().get(appId);
          if (design != null) {
            return entry.getEntryView(position, context, design.getApplication(),
                layoutContext);
          }
        }
      }
      // No adapter or app design available; fall back to an empty view.
      view = new View(context);
    }
    return view;
  }

  @Override
  public String getChildId(int groupPosition, int childPosition) {
    EntryAdapter childAdapter = getChildAdapter(groupPosition);
    return childAdapter != null ? childAdapter.getEntryId(childPosition) : null;
  }

  public int findGroup(String groupId) {
    // Linear scan returning -1 when nothing matches; a null groupId matches a group whose id is
    // null.
    for (int i = 0; i < getGroupCount(); ++i) {
      String currentGroupId = getGroupId(i);
      if (Objects.equal(groupId, currentGroupId)) {
        return i;
      }
    }
    return -1;
  }

  public int findChildIndex(int groupIndex, String targetChildId) {
    for (int i = 0, childCount = getChildCount(groupIndex); i < childCount; ++i) {
      if (Objects.equal(targetChildId, getChildId(groupIndex, i))) {
        return i;
      }
    }
    return -1;
  }

  public EntryAdapter.EntryType getChildEntryType(int groupPosition, int childPosition) {
    EntryAdapter adapter = getChildAdapter(groupPosition);
    // An existing adapter decides first; PLACEHOLDER is returned only for position 0,0 while
    // loading and with no adapter.
    return adapter != null ? adapter.getEntryType(childPosition) : (groupPosition == 0
        && childPosition == 0 && shouldShowLoadingView()) ? EntryAdapter.EntryType.PLACEHOLDER : null;
  }

  public int getChildEntryVersion(int groupPosition, int childPosition) {
    EntryAdapter adapter = getChildAdapter(groupPosition);
    // Integer.MIN_VALUE is returned when the group has no adapter.
    return (adapter != null) ? adapter.getEntryVersion(childPosition) : Integer.MIN_VALUE;
  }

  public int getChildEntryTypeAdjacentCount(int groupPosition, int childPosition) {
    EntryAdapter adapter = getChildAdapter(groupPosition);
    return adapter != null ? adapter.getEntryTypeAdjacentCount(childPosition) : 1;
  }

  public DotsShared.PostSummary getChildEntryPostSummary(int groupIndex, int childIndex) {
    ExtendedContentValues postContentValues =
        getChildEntryPostContentValues(groupIndex, childIndex);
    return postContentValues != null ? (DotsShared.PostSummary) (postContentValues)
        .get(BasePostSummaryAdapter.POST_SUMMARY_KEY) : null;
  }

  public ExtendedContentValues getChildEntryPostContentValues(int groupIndex, int childIndex) {
    EntryAdapter adapter = getChildAdapter(groupIndex);
    // Only SectionPostEntryAdapter children expose content values; any other kind yields null.
    return adapter != null && adapter instanceof SectionPostEntryAdapter ?
        ((SectionPostEntryAdapter) adapter).getContentValues(childIndex) : null;
  }

  public boolean isDataPending(int groupPosition) {
    EntryAdapter adapter = getChildAdapter(groupPosition);
    return adapter != null ? adapter.isDataPending() : false;
  }

  public boolean isLoading() {
    return isLoading || shouldShowLoadingView();
  }

  @Override
  public int getChildCount(int groupPosition) {
    // The loading placeholder counts as one child of group 0.
    if (groupPosition == 0 && shouldShowLoadingView()) {
      return 1;
    }
    EntryAdapter adapter = getChildAdapter(groupPosition);
    return adapter != null ? adapter.getCount() : 0;
  }

  public int getChildCount(int groupIndex, EntryAdapter.EntryType entryType) {
    if (groupIndex == 0 && shouldShowLoadingView()) {
      return 1;
    }
    EntryAdapter adapter = getChildAdapter(groupIndex);
    return adapter != null ? adapter.getEntryCount(entryType) : 0;
  }

  @Override
  public void registerDataSetObserver(TreeDataSetObserver observer) {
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
    // The provider is closed first, so it stops sending group changes before the child observers
    // are removed.
    closeSectionEntryAdapterProvider();

    // Clean up the child adapters
    for (Map.Entry<Long, ChildAdapterHolder> entry : childAdapters.entrySet()) {
      ChildAdapterHolder holder = entry.getValue();
      holder.unregister();
    }
    childAdapters.clear();
    // Clearing appId makes a later setAppId with the previous id count as a change rather than
    // being ignored.
    appId = null;
  }

  private void handleGroupChanged() {
    // Unregistering before clearing stops the discarded adapters from forwarding changes under
    // stale indexes.
    for (ChildAdapterHolder holder : childAdapters.values()) {
      holder.unregister();
    }
    childAdapters.clear();
    // Cleared even when the provider is still empty; isLoading() then still reports true through
    // shouldShowLoadingView.
    isLoading = false;
    
    // Observers hear the new count before adapters are rebuilt, and rebuilt adapters may notify
    // right away.
    notifyOnGroupCountChange();
    
    // While loading, getGroupCount is 1, but getChildAdapter(0) returns null because the provider
    // count is 0.
    for (int i = 0; i < getGroupCount(); ++i) {
      // Make sure adapter is loaded and has a chance to notifyChanged.
      getChildAdapter(i);
    }
  }

  private void notifyOnGroupCountChange() {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupCountChange();
    }
  }

  private void notifyOnGroupChanged(int groupIndex) {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupChanged(groupIndex);
    }
  }

  private void notifyOnGroupInvalidated(int groupIndex) {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupInvalidated(groupIndex);
    }
  }

  public EntryAdapter getChildAdapter(int groupPosition) {
    LOGD.d("getChildAdapter for group %d with cache size %d", groupPosition, childAdapters.size());
    EntryAdapter childAdapter = null;

    // Positions at or past the provider's count, including the loading placeholder group, return
    // null.
    if (groupPosition < sectionEntryAdapterProvider.getCount()) {
      LOGD.d("getChildAdapter inside");
      long groupId = sectionEntryAdapterProvider.getItemId(groupPosition);
      ChildAdapterHolder holder = childAdapters.get(groupId);
      childAdapter = holder != null ? holder.adapter : null;

      if (childAdapter == null) {
        childAdapter = sectionEntryAdapterProvider.getEntryAdapter(groupPosition);
        if (childAdapter != null) {
          LOGD.d("getChildAdapter saving %d", groupId);
          // The holder registers its forwarding observer in its constructor, so caching an adapter
          // also starts relaying its changes.
          childAdapters.put(groupId, new ChildAdapterHolder(childAdapter, groupPosition));
        }
      }
    }
    return childAdapter;
  }

  private boolean shouldShowLoadingView() {
    return sectionEntryAdapterProvider.getCount() <= 0;
  }

  private LoadingView createLoadingView(Context context) {
    return new LoadingViewBuilder(context).setMessage(R.string.fetching_lastest_stories).build();
  }
}
