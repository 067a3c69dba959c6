/*
 * Shows, in a grid, the issues of one app family from the shared MagazinesHomeAppList. It keeps
 * every entry, sorted newest first, plus an index-parallel thumbnail list, and filters by
 * displayedAppFamilyId on each read: adapter position n maps through getIndex to the n-th entry of
 * that family. Thumbnails are acquired only for the shown family while the view is visible. When
 * the grid is shown but has no issues, it navigates to the family titles after a delay.
 */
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
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Displays a list of issues of a particular family. Implemented as a GridView.
 */
public class MagazinesHomeIssuesView extends GridView implements View.OnKeyListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  private MagazinesHomeAppList appList;
  private String displayedAppFamilyId;
  /**
   * Guards onVisibilityChanged. That callback can run from the super constructor, before field
   * initializers have set appEntries and appThumbs.
   */
  private boolean isConstructed = false;

  private List<MagazinesHomeAppList.Entry> appEntries = Lists.newArrayList();
  /**
   * Must stay the same length and order as appEntries; updateCachedBitmaps() rebuilds it whenever
   * appEntries changes.
   */
  private List<CachedBitmapHolder> appThumbs = Lists.newArrayList();
  private final LayoutInflater layoutInflater;
  private final IssuesAdapter issuesAdapter;
  private final Transform transform;
  /**
   * Keeps showTitlesIfEmptyRunnable from being posted twice while one is pending.
   */
  private boolean showTitlesIfEmptyPosted = false;
  private final Runnable showTitlesIfEmptyRunnable;

  public MagazinesHomeIssuesView(Context context) {
    this(context, null);
  }

  public MagazinesHomeIssuesView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeIssuesView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    layoutInflater = LayoutInflater.from(context);
    issuesAdapter = new IssuesAdapter();
    transform = MagazinesHomeWidget.getSmallThumbTransform();
    // Rechecks emptiness when it runs, so navigation happens only if the grid is still shown and
    // empty after the delay.
    showTitlesIfEmptyRunnable = new Runnable() {
      @Override
      public void run() {
        showTitlesIfEmptyPosted = false;
        if (isShowingEmpty()) {
          Navigator navigator = DotsDepend.getInstance(Navigator.class);
          navigator.showMagazinesHomeTitles(getContext());
        }
      }
    };
    setOnItemClickListener(this);
    setOnItemLongClickListener(this);
    if (context instanceof Activity) {
      ((Activity) context).registerForContextMenu(this);
    }
    isConstructed = true;
  }

  /**
   * Only one app list may be attached. update() runs before setAdapter so the adapter first sees
   * populated data.
   */
  public void setAppList(MagazinesHomeAppList appList) {
    Preconditions.checkState(this.appList == null);
    this.appList = appList;
    appList.addListener(new MagazinesHomeAppList.AppListListener() {
      @Override
      public void onChange() {
        update();
      }
    });
    update();
    setAdapter(issuesAdapter);
  }

  /**
   * Every app-list change lands here. A shown, empty grid schedules navigation in 500 ms; any
   * content cancels a pending one.
   */
  public void update() {
    if (appList != null) {
      appEntries = appList.getEntriesSortedByPublicationDate();
      updateCachedBitmaps();
    }
    issuesAdapter.notifyDataSetChanged();
    if (isShowingEmpty()) {
      // Maybe switch back to the family titles.
      if (!showTitlesIfEmptyPosted) {
        showTitlesIfEmptyPosted = true;
        postDelayed(showTitlesIfEmptyRunnable, 500);
      }
    } else {
      removeCallbacks(showTitlesIfEmptyRunnable);
      showTitlesIfEmptyPosted = false;
    }
  }

  /**
   * isShown() is false when the view or an ancestor is hidden, so a hidden grid never navigates
   * away.
   */
  private boolean isShowingEmpty() {
    return isShown() && numIssues() == 0;
  }

  private void updateCachedBitmaps() {
    appThumbs = MagazinesHomeAppList.getAppThumbs(appThumbs, appEntries, transform,
        AttachmentViewCacheManager.CacheName.MAGAZINES_HOME_SMALL_THUMBS);
    // Fresh holders from getAppThumbs are acquired here according to the current family and
    // visibility.
    acquireBitmaps();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // Update the cached bitmaps.
    acquireBitmaps();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Update the cached bitmaps.
    if (isConstructed) {
      acquireBitmaps();
    }
  }

  /**
   * Holds bitmaps only for the displayed family's entries and releases the rest; when the view is
   * not visible, every holder is released.
   */
  private void acquireBitmaps() {
    if (WidgetUtil.isVisible(MagazinesHomeIssuesView.this)) {
      for (int i = 0; i < appEntries.size(); i++) {
        CachedBitmapHolder appThumb = appThumbs.get(i);
        if (Objects.equal(appEntries.get(i).familyId, displayedAppFamilyId)) {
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
   * Does nothing for the same id, so repeated calls do not re-acquire bitmaps or refresh the grid.
   */
  public void setAppFamilyId(String appFamilyId) {
    if (!Objects.equal(appFamilyId, displayedAppFamilyId)) {
      displayedAppFamilyId = appFamilyId;
      acquireBitmaps();
      issuesAdapter.notifyDataSetChanged();
    }
  }

  public String getAppFamilyName() {
    // Name of the first issue of the family, or null when it has none.
    return numIssues() > 0 ? appEntries.get(getIndex(0)).familyName : null;
  }

  public String getAppFamilyId() {
    return displayedAppFamilyId;
  }

  private int numIssues() {
    int count = 0;
    for (int i = 0; i < appEntries.size(); i++) {
      if (Objects.equal(appEntries.get(i).familyId, displayedAppFamilyId)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Maps a grid position to an index in appEntries. With families [A, B, A, A] and A displayed,
   * positions 0, 1 and 2 give 0, 2 and 3, and position 3 gives -1.
   */
  private int getIndex(int position) {
    for (int i = 0; i < appEntries.size(); i++) {
      if (Objects.equal(appEntries.get(i).familyId, displayedAppFamilyId)) {
        if (--position < 0) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    int idx = getIndex(position);
    if (idx >= 0) {
      MagazinesHomeActivity.onEntryClick(getContext(), appEntries.get(idx));
    }
  }

  /**
   * Returns false for real issues, leaving the long press unhandled so the context menu registered
   * in the constructor can appear.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Don't do anything for background and empty views.
    return getIndex(position) < 0;
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
    // Both key-down and key-up of Enter or D-pad center are consumed, but the click fires only on
    // key-up.
    switch (keyEvent.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        int position = getPositionForView(view);
        long id = getItemIdAtPosition(position);
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
          performItemClick(view, position, id);
        }
        return true;
    }
    return false;
  }

  class IssuesAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return numIssues();
    }

    @Override
    public String getItem(int position) {
      int idx = getIndex(position);
      return idx < 0 ? null : appEntries.get(idx).id;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    /**
     * Ids come from a hash of the app id, which keeps them stable across reloads as hasStableIds
     * promises; a missing item hashes the empty string.
     */
    @Override
    public long getItemId(int position) {
      return StringUtil.getLongHash(Strings.nullToEmpty(getItem(position)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MagazinesHomeTitleWidget widget = null;
      int idx = getIndex(position);
      if (idx >= 0) {
        // A recycled title widget is reset before reuse, so thumbs and status from its previous
        // issue do not carry over.
        if (convertView instanceof MagazinesHomeTitleWidget) {
          widget = (MagazinesHomeTitleWidget) convertView;
          widget.reset();
        } else {
          widget = (MagazinesHomeTitleWidget) layoutInflater
              .inflate(R.layout.magazines_home_title_widget, parent, false);
        }

        // Add the thumbs and configure the title to match issue.
        final MagazinesHomeAppList.Entry entry = appEntries.get(idx);
        // Reads the thumbnail at the entry's index in appEntries, not the grid position, since
        // appThumbs is parallel to appEntries.
        CachedBitmapHolder bitmapHolder = appThumbs.get(idx);
        widget.addThumb(bitmapHolder);
        widget.setLabel(entry.name);
        widget.setSublabel(null);
        widget.configureStatusForAppListEntry(entry);
        widget.setContextMenuInfo(new MagazinesHomeActivity.MagazinesContextMenuInfo(entry));
        widget.setLongClickable(false);
        widget.setOnSyncStatusClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MagazinesHomeActivity.onEntrySyncStatusClick(getContext(), entry);
          }
        });

        widget.setOnKeyListener(MagazinesHomeIssuesView.this);
      }
      return widget;
    }
  }
}
