package com.google.apps.dots.android.app.widget.home;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.apps.dots.android.app.util.WidgetUtil;
import com.google.apps.dots.android.app.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.app.widget.CachedBitmapHolder;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import java.util.List;

/**
 * Displays magazine titles (families) in a grid.
 */
public class MagazinesHomeTitlesView extends GridView
    implements View.OnKeyListener, AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {
  /**
   * The adapter reads the lists below directly, so any change to them must be followed by
   * notifyDataSetChanged.
   */
  private final LayoutInflater layoutInflater;
  private final MagazinesHomeTitlesView.TitlesAdapter titlesAdapter;
  /**
   * Stays false while the superclass constructor runs. Visibility callbacks from that constructor
   * arrive before this class's field initializers, when the lists are still null.
   */
  private boolean isConstructed = false;
  private final Transform transform;

  private MagazinesHomeAppList appList;
  private List<MagazinesHomeAppList.Entry> appEntries = Lists.newArrayList();;
  /**
   * Index-aligned with appEntries: appThumbs.get(i) is the thumbnail for appEntries.get(i).
   * acquireBitmaps and getView both depend on this.
   */
  private List<CachedBitmapHolder> appThumbs = Lists.newArrayList();

  // All of the family IDs currently represented by this TitlesView.
  private final List<String> displayedAppFamilyIds = Lists.newArrayList();

  public MagazinesHomeTitlesView(Context context) {
    this(context, null);
  }

  public MagazinesHomeTitlesView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeTitlesView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    layoutInflater = LayoutInflater.from(context);
    titlesAdapter = new TitlesAdapter();
    transform = MagazinesHomeWidget.getSmallThumbTransform();
    setOnItemClickListener(this);
    setOnItemLongClickListener(this);
    if (context instanceof Activity) {
      ((Activity) context).registerForContextMenu(this);
    }
    isConstructed = true;
  }

  /**
   * May be called only once; a second call throws IllegalStateException. The adapter is attached
   * after the first update, so the grid starts from filled lists.
   */
  public void setAppList(final MagazinesHomeAppList appList) {
    Preconditions.checkState(this.appList == null);
    this.appList = appList;
    appList.addListener(new MagazinesHomeAppList.AppListListener() {
      @Override
      public void onChange() {
        update();
      }
    });
    update();
    setAdapter(titlesAdapter);
  }

  /**
   * Family ids are rebuilt before the thumbnails so that acquireBitmaps counts against the new
   * entries. Without an app list, only the adapter is notified.
   */
  public void update() {
    if (appList != null) {
      appEntries = appList.getEntriesSortedByAppFamilyName();
      updateDisplayedAppFamilyIds();
      updateCachedBitmaps();
    }
    titlesAdapter.notifyDataSetChanged();
  }

  // Note that we rely on the fact that appEntries is already sorted by app family name so that this
  // updates in the correct order too.
  private void updateDisplayedAppFamilyIds() {
    // Example: entries with families A, A, B, B, B give [A, B]. The check uses List.contains, so
    // it is linear per entry.
    displayedAppFamilyIds.clear();
    for (int i = 0; i < appEntries.size(); i++) {
      MagazinesHomeAppList.Entry entry = appEntries.get(i);
      String appFamilyId = entry.familyId;
      if (!displayedAppFamilyIds.contains(appFamilyId)) {
        displayedAppFamilyIds.add(appFamilyId);
      }
    }
  }

  /**
   * Updates the thumbnail bitmaps for the titles.
   */
  public void updateCachedBitmaps() {
    // Called after appEntries is replaced so the thumbnails stay index-aligned with the new
    // entries.
    appThumbs = MagazinesHomeAppList.getAppThumbs(appThumbs, appEntries,
        transform, AttachmentViewCacheManager.CacheName.MAGAZINES_HOME_SMALL_THUMBS);
    acquireBitmaps();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    acquireBitmaps();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (isConstructed) {
      acquireBitmaps();
    }
  }

  /**
   * Acquire or release bitmaps depending on the current visibility of this view.
   */
  private void acquireBitmaps() {
    // Example: a family with five issues acquires its first three thumbnails in sort order and
    // releases the other two. A view that is not visible holds no bitmaps at all.
    if (WidgetUtil.isVisible(this)) {
      // We use a multiset so we can make sure that we're acquiring up to three thumbnails for each
      // family and releasing the rest.
      Multiset<String> counts = HashMultiset.create(displayedAppFamilyIds.size());
      for (int i = 0; i < appEntries.size(); i++) {
        MagazinesHomeAppList.Entry entry = appEntries.get(i);
        counts.add(entry.familyId);
        CachedBitmapHolder appThumb = appThumbs.get(i);

        // Acquire the first three thumbs for each family.
        if (counts.count(entry.familyId) <= 3) {
          appThumb.acquire();
        } else {
          appThumb.release();
        }
      }
    } else {
      MagazinesHomeAppList.releaseAll(appThumbs);
    }
  }

  /**
   * Returns the single {@link com.google.apps.dots.android.app.widget.home.MagazinesHomeAppList.Entry} for all
   * issues belonging to this family, if and only if there is only one issue. We use this method
   * when clicking on a title to determine if we should follow a deep link to the actual issue
   * (instead of just opening the issue grid view for that title).
   */
  private MagazinesHomeAppList.Entry getSingleIssue(String appFamilyId) {
    // Returns null both when no entry matches and as soon as a second entry matches, so callers
    // treat null as "not a single issue".
    MagazinesHomeAppList.Entry entry = null;
    for (int i = 0; i < appEntries.size(); i++) {
      if (Objects.equal(appEntries.get(i).familyId, appFamilyId)) {
        if (entry != null) {
          return null;
        } else {
          entry = appEntries.get(i);
        }
      }
    }
    return entry;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes displayedAppFamilyIds, the same list the adapter shows.
    final String appFamilyId = displayedAppFamilyIds.get(position);
    MagazinesHomeAppList.Entry entry = getSingleIssue(appFamilyId);
    if (entry != null) {
      MagazinesHomeActivity.onEntryClick(getContext(), entry);
    } else {
      DotsDepend.getInstance(Navigator.class).showMagazinesHomeIssues(getContext(), appFamilyId);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Returning true marks the long click as handled.
    final String appFamilyId = displayedAppFamilyIds.get(position);
    // Consume long clicks on titles with several issues, so only single issues get a context menu.
    return getSingleIssue(appFamilyId) == null;
  }

  /**
   * Routes D-pad center and Enter on a title through performItemClick, so the keyboard reaches
   * onItemClick just as a tap does.
   */
  public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
        || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
        int position = getPositionForView(view);
        long id = getItemIdAtPosition(position);
        performItemClick(view, position, id);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * One grid cell per distinct family. Cells are built from displayedAppFamilyIds, with thumbnails
   * taken from the index-aligned appEntries and appThumbs.
   */
  class TitlesAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return displayedAppFamilyIds.size();
    }

    @Override
    public String getItem(int position) {
      // Returns null for positions past the end instead of throwing.
      return position < displayedAppFamilyIds.size() ? displayedAppFamilyIds.get(position) : null;
    }

    @Override
    public boolean hasStableIds() {
      // Ids come from the family id string, so a family keeps its id when the list is re-sorted or
      // refreshed.
      return true;
    }

    @Override
    public long getItemId(int position) {
      return StringUtil.getLongHash(Strings.nullToEmpty(getItem(position)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MagazinesHomeTitleWidget titleView = null;

      // For a position out of range, null is returned and no view is built.
      if (position < displayedAppFamilyIds.size()) {
        final String appFamilyId = displayedAppFamilyIds.get(position);

        // If possible, convertView is the exact view that we want to use. TitleWidget will take
        // care of resetting itself for reuse.
        if (convertView instanceof MagazinesHomeTitleWidget) {
          titleView = (MagazinesHomeTitleWidget) convertView;
          titleView.reset();
        } else {
          titleView = (MagazinesHomeTitleWidget) layoutInflater.inflate(
              R.layout.magazines_home_title_widget, parent, false);
        }

        String label = null;

        // Now add the bitmaps and figure out the number of issues this title has.
        int count = 0;
        MagazinesHomeAppList.Entry entry = null;
        boolean anyNew = false;
        // Adds every thumbnail of the family in appEntries order. After the loop, count is the
        // number of issues and entry is the last match.
        for (int i = 0; i < appEntries.size(); i++) {
          if (Objects.equal(appEntries.get(i).familyId, appFamilyId)) {
            entry = appEntries.get(i);
            CachedBitmapHolder bitmapHolder = appThumbs.get(i);
            titleView.addThumb(bitmapHolder);
            anyNew |= entry.isNew();
            count++;
          }
        }

        // If this family has exactly one issue, then we link directly to the issue.
        if (count == 1) {
          // count == 1 guarantees the loop assigned entry.
          Preconditions.checkNotNull(entry);
          label = entry.name;
          titleView.configureStatusForAppListEntry(entry);
          titleView.setContextMenuInfo(new MagazinesHomeActivity.MagazinesContextMenuInfo(entry));
          final MagazinesHomeAppList.Entry finalEntry = entry;
          titleView.setOnSyncStatusClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              MagazinesHomeActivity.onEntrySyncStatusClick(getContext(), finalEntry);
            }
          });
        } else {
          // Several issues: label the title with the number of issues.
          label = getContext().getResources()
              .getQuantityString(R.plurals.issues, count, count);
          // Clears single-issue state (status, context menu, sync click) so none of it applies to
          // a multi-issue title.
          titleView.setAttribute(0);
          titleView.setArchiveMode(null);
          titleView.setContextMenuInfo(null);
          titleView.setOnSyncStatusClickListener(null);
        }
        // Never allow long clicks on the title widgets themselves.
        titleView.setLongClickable(false);
        // entry is non-null here because every displayed family id came from at least one entry in
        // appEntries. With a family name, the issue name or count moves to the sublabel.
        if (entry.familyName == null) {
          titleView.setLabel(label);
          titleView.setSublabel(null);
        } else {
          titleView.setLabel(entry.familyName);
          titleView.setSublabel(label);
        }
        // Lets onKey turn D-pad center or Enter on this cell into an item click.
        titleView.setOnKeyListener(MagazinesHomeTitlesView.this);
      }
      return titleView;
    }
  }
}
