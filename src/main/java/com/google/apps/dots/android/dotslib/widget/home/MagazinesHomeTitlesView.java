/*
 * Shows one grid cell per app family, built from the shared app list's entries sorted by family
 * name. setAppList ties the view to that list, and every later change to the list runs update
 * again. update rebuilds a de-duplicated list of family ids, and both the adapter and the click
 * handlers index into it by grid position. A click on a family with exactly one entry opens that
 * entry directly; any other family opens the navigator's issue list for that family id. Center or
 * Enter key presses on a cell are turned into item clicks when the key is released.
 */
package com.google.apps.dots.android.dotslib.widget.home;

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

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity.MagazinesContextMenuInfo;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeAppList.AppListListener;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeAppList.Entry;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

// Provides a view that can navigate the issues within an app family, shows just the titles,
// and delegates to the issues view if there are multiple issues within an app family,
// or to the issue view if there's just one issue.
public class MagazinesHomeTitlesView extends GridView implements View.OnKeyListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  /**
   * Replaced as a whole on each update. It starts empty, so the adapter reports zero cells until a
   * list is set.
   */
  private List<MagazinesHomeAppList.Entry> appEntries = Lists.newArrayList();
  /**
   * Holds one id per family, in the order first seen in appEntries. Grid positions map one-to-one
   * onto this list.
   */
  private final List<String> displayedAppFamilyIds = Lists.newArrayList();
  private final LayoutInflater layoutInflater;
  private final TitlesAdapter titlesAdapter;
  private MagazinesHomeAppList appList;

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
    setOnItemClickListener(this);
    setOnItemLongClickListener(this);

    // A plain Context that is not an Activity gets no context menu registration.
    if (context instanceof Activity) {
      // Required only because the MagazinesHomeCarouselView sets itself up as a ContextMenu.
      ((Activity) context).registerForContextMenu(this);
    }
  }

  public void setAppList(MagazinesHomeAppList appList) {
    // Only one list may ever be set: a second call throws IllegalStateException before the
    // listener is added.
    Preconditions.checkState(this.appList == null);
    this.appList = appList;
    appList.addListener(new AppListListener() {
      @Override
      public void onChange() {
        update();
      }
    });
    // Fills the ids before the adapter is attached, so the grid's first layout already has its
    // cells.
    update();
    setAdapter(titlesAdapter);
  }

  /**
   * With no list set, this only tells the adapter to redraw its current data.
   */
  public void update() {
    if (appList != null) {
      appEntries = appList.getEntriesSortedByAppFamilyName();
      updateDisplayedAppFamilyIds();
    }
    titlesAdapter.notifyDataSetChanged();
  }

  /**
   * Example: entries with family ids A, A, B, A give [A, B]. Each id is checked with a linear
   * contains, so the cost grows with the square of the entry count.
   */
  private void updateDisplayedAppFamilyIds() {
    displayedAppFamilyIds.clear();
    for (int i = 0; i < appEntries.size(); i++) {
      String appFamilyId = appEntries.get(i).familyId;
      if (!displayedAppFamilyIds.contains(appFamilyId)) {
        displayedAppFamilyIds.add(appFamilyId);
      }
    }
  }

  /**
   * Returns the Entry pointing to a single issue in the Family with {@code appFamilyId},
   * null if multiple issues exist, or if no issue exists at all.
   */
  private Entry getSingleIssue(String appFamilyId) {
    // Example: if family A has one entry, that entry is returned. If A has two entries, null is
    // returned at the second match. Objects.equal lets a null family id match a null argument.
    Entry singleEntry = null;
    for (int i = 0; i < appEntries.size(); i++) {
      if (Objects.equal(appEntries.get(i).familyId, appFamilyId)) {
        if (singleEntry != null) {
          return null;
        } else {
          singleEntry = appEntries.get(i);
        }
      }
    }
    return singleEntry;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // The position indexes the same list the adapter draws from, so it names the family shown in
    // the clicked cell.
    String appFamilyId = displayedAppFamilyIds.get(position);
    Entry singleIssue = getSingleIssue(appFamilyId);
    if (singleIssue != null) {
      MagazinesHomeActivity.onEntryClick(getContext(), singleIssue);
    } else {
      DotsDepend.navigator().showMagazinesHomeIssues(getContext(), appFamilyId);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Returning true consumes the long press for families with several issues or none. Returning
    // false for a single-issue family lets the press go on to the context menu registered in the
    // constructor.
    String appFamilyId = displayedAppFamilyIds.get(position);
    Entry clickedEntry = getSingleIssue(appFamilyId);
    // Only open ContextMenu when there's exactly one issue in the Family.
    return clickedEntry == null;
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event) {
    // Any other key returns false, so normal key handling such as D-pad focus movement still
    // works.
    if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER &&
        event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
      return false;
    } else {
      // The press and the release are both consumed, but only the release fires the click, so one
      // press gives one click.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        int position = getPositionForView(view);
        long id = getItemIdAtPosition(position);
        performItemClick(view, position, id);
      }
      return true;
    }
  }

  /**
   * The adapter is responsible for writing out the individual titles.
   */
  class TitlesAdapter extends BaseAdapter {
    /**
     * Reads the outer view's fields directly, so it always reflects the latest update.
     */
    @Override
    public int getCount() {
      return displayedAppFamilyIds.size();
    }

    @Override
    public String getItem(int position) {
      // A position past the end gives null instead of throwing.
      return position < displayedAppFamilyIds.size() ? displayedAppFamilyIds.get(position) : null;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public long getItemId(int position) {
      // Each id is a hash of the family id, so a family keeps its id when other families are
      // inserted or removed. A null item is hashed as the empty string.
      return StringUtil.getLongHash(Strings.nullToEmpty(getItem(position)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MagazinesHomeTitleWidget widget = null;

      // For a position past the end, no widget is built and null is returned.
      if (position < displayedAppFamilyIds.size()) {
        String appFamilyId = displayedAppFamilyIds.get(position);
        // A recycled cell is reset before new thumbs are added to it.
        if (convertView instanceof MagazinesHomeTitleWidget) {
          widget = ((MagazinesHomeTitleWidget) convertView);
          widget.reset();
        } else {
          widget = (MagazinesHomeTitleWidget)
              layoutInflater.inflate(R.layout.magazines_home_title_widget, parent, false);
        }

        boolean latest = false;
        int numIssues = 0;
        Entry entry = null;
        // Add a thumb for each issue in the family and count the issues.
        for (int i = 0; i < appEntries.size(); i++) {
          if (Objects.equal(appEntries.get(i).familyId, appFamilyId)) {
            entry = appEntries.get(i);
            widget.addThumb(entry.iconId);
            latest |= entry.isNew();
            numIssues++;
          }
        }

        String sublabel;
        // Only a single-issue cell gets sync status, a context menu and a sync click handler. The
        // other branch clears all of these, so a recycled cell does not keep them from an earlier
        // family.
        if (numIssues == 1) {
          Preconditions.checkNotNull(entry);
          sublabel = entry.name;
          widget.configureStatusForAppListEntry(entry);
          widget.setContextMenuInfo(new MagazinesContextMenuInfo(entry));
          final Entry finalEntry = entry;
          widget.setOnSyncStatusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              MagazinesHomeActivity.onEntrySyncStatusClick(getContext(), finalEntry);
            }
          });
        } else {
          // Show the issue count, and no update status.
          sublabel = getContext().getResources().getQuantityString(R.plurals.issues, numIssues,
              numIssues);
          widget.setAttribute(MagazinesHomeTitleWidget.ATTRIBUTE_NONE);
          widget.setArchiveMode(null);
          widget.setContextMenuInfo(null);
          widget.setOnSyncStatusClickListener(null);
        }

        widget.setLongClickable(false);
        // The label comes from the last matching entry. With no family name, the issue name or the
        // issue count becomes the label and there is no sublabel.
        if (entry.familyName == null) {
          widget.setLabel(sublabel);
          widget.setSublabel(null);
        } else {
          widget.setLabel(entry.familyName);
          widget.setSublabel(sublabel);
        }
        // Key events from the cell are routed to onKey, which turns Center and Enter into item
        // clicks.
        widget.setOnKeyListener(MagazinesHomeTitlesView.this);
      }
      return widget;
    }
  }

}
