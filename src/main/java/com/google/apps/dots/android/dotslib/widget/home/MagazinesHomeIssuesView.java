/*
 * Shows, as a grid, the entries of a MagazinesHomeAppList that belong to one app family, newest
 * publication date first. setAppList subscribes to the list so that each change re-runs update,
 * which takes a fresh sorted copy and refreshes the adapter. The adapter counts and indexes only
 * entries whose familyId equals displayedAppFamilyId, mapping grid positions through getIndex.
 * When the view is shown and that family has no issues, a delayed runnable switches to the titles
 * screen. Item clicks and centre/enter key releases open the entry.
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
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

public class MagazinesHomeIssuesView extends GridView
    implements View.OnKeyListener, AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {
  private MagazinesHomeAppList appList;
  private String displayedAppFamilyId;
  private final LayoutInflater layoutInflater;
  private List<MagazinesHomeAppList.Entry> appEntries = Lists.newArrayList();
  private final IssuesAdapter issuesAdapter;
  private final Runnable showTitlesIfEmptyRunnable;
  /**
   * Keeps at most one delayed titles runnable pending. It is cleared when the runnable runs or is
   * removed in update.
   */
  private boolean showTitlesIfEmptyPosted = false;

  public MagazinesHomeIssuesView(Context context) {
    this(context, null);
  }

  public MagazinesHomeIssuesView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeIssuesView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.layoutInflater = LayoutInflater.from(context);
    this.issuesAdapter = new IssuesAdapter();
    this.showTitlesIfEmptyRunnable = new Runnable() {
      @Override
      public void run() {
        // The flag is reset before the check so a later update can post again. Emptiness is tested
        // again because issues may have arrived during the delay.
        showTitlesIfEmptyPosted = false;
        if (isShowingEmpty()) {
          DotsDepend.navigator().showMagazinesHomeTitles(getContext());
        }
      }
    };

    setOnItemClickListener(this);
    setOnItemLongClickListener(this);
    if (context instanceof Activity) {
      ((Activity) context).registerForContextMenu(this);
    }
  }

  public void setAppList(MagazinesHomeAppList appList) {
    // Only one list may be attached; a second call fails the Guava state check with
    // IllegalStateException.
    Preconditions.checkState(this.appList == null);
    this.appList = appList;
    appList.addListener(new MagazinesHomeAppList.AppListListener() {
      @Override
      public void onChange() {
        update();
      }
    });
    // Loading entries before setAdapter gives the adapter a correct first count.
    update();
    setAdapter(issuesAdapter);
  }

  public void update() {
    if (appList != null) {
      // This is a new sorted copy, so appEntries stays fixed until the next update, even if the
      // list's own entries change.
      appEntries = appList.getEntriesSortedByPublicationDate();
    }
    issuesAdapter.notifyDataSetChanged();
    if (isShowingEmpty()) {
      // We post a runnable to advance to title mode if we still have no issues. We add a small
      // delay in case more issues are coming through.
      if (!showTitlesIfEmptyPosted) {
        showTitlesIfEmptyPosted = true;
        // The 500 ms wait gives more issues time to arrive before leaving for the titles screen.
        postDelayed(showTitlesIfEmptyRunnable, 500L);
      }
    } else {
      // Otherwise, we remove the previous runnable (if any).
      removeCallbacks(showTitlesIfEmptyRunnable);
      showTitlesIfEmptyPosted = false;
    }
  }

  /**
   * Returns true if this view is currently visible to the user and there are no issues to display.
   */
  private boolean isShowingEmpty() {
    return isShown() && numIssues() == 0;
  }

  /**
   * Sets the app family whose issues this view shows to the specified {@code appFamilyId}.
   */
  public void setAppFamilyId(String appFamilyId) {
    if (!Objects.equal(appFamilyId, displayedAppFamilyId)) {
      displayedAppFamilyId = appFamilyId;
      // Only the filter changes here; appEntries is kept and the adapter recounts through
      // numIssues.
      issuesAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Returns the app family name associated with the family of items currently being shown.
   */
  public String getAppFamilyName() {
    // Position 0 maps to the first matching entry, the newest issue in the family.
    return numIssues() > 0 ? appEntries.get(getIndex(0)).familyName
        : null;
  }

  /**
   * Returns the app family id associated with the family of items currently being shown.
   */
  public String getAppFamilyId() {
    return displayedAppFamilyId;
  }

  /**
   * Objects.equal lets a null displayed family id match entries whose familyId is null.
   */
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
   * Counts down through matching entries. For example, with family ids [A, B, A, A], family A and
   * position 1, index 0 brings position to 0 and index 2 brings it to -1, so 2 is returned. A
   * position at or past the match count gives -1.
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

  class IssuesAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return numIssues();
    }

    @Override
    public String getItem(int position) {
      int index = getIndex(position);
      return index < 0 ? null : appEntries.get(index).id;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public long getItemId(int position) {
      // The id is a hash of the app id, with null treated as an empty string. Stable ids hold
      // because the hash follows the entry rather than its place in the sort.
      return StringUtil.getLongHash(Strings.nullToEmpty(getItem(position)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MagazinesHomeTitleWidget mtv = null;
      final int index = getIndex(position);
      if (index >= 0) {
        if (convertView instanceof MagazinesHomeTitleWidget) {
          mtv = (MagazinesHomeTitleWidget) convertView;
          // A recycled widget is cleared before it is filled with this entry's data.
          mtv.reset();
        } else {
          mtv = (MagazinesHomeTitleWidget) layoutInflater
              .inflate(R.layout.magazines_home_title_widget, parent, false);
        }

        final MagazinesHomeAppList.Entry entry = appEntries.get(index);

        mtv.addThumb(entry.iconId);
        mtv.setLabel(entry.name);
        mtv.setSublabel(null);
        mtv.configureStatusForAppListEntry(entry);

        mtv.setContextMenuInfo(new MagazinesHomeActivity.MagazinesContextMenuInfo(entry));
        // Long presses are handled by the grid instead, which uses the context menu info set
        // above.
        mtv.setLongClickable(false);
        mtv.setOnSyncStatusClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MagazinesHomeActivity.onEntrySyncStatusClick(getContext(), entry);
          }
        });

        mtv.setOnKeyListener(MagazinesHomeIssuesView.this);

      }
      return mtv;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    int index = getIndex(position);
    if (index >= 0) {
      MagazinesHomeActivity.onEntryClick(getContext(), appEntries.get(index));
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    int index = getIndex(position);
    // Returning false for a real entry leaves the long press unconsumed, so the grid goes on to
    // the context menu registered in the constructor. A position with no entry is consumed.
    return index < 0;
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
    // Items get this listener in getView. Both key down and key up are consumed, but only the up
    // event performs the click, so one press opens the entry once.
    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
        int position = getPositionForView(view);
        long id = getItemIdAtPosition(position);
        performItemClick(view, position, id);
      }
      return true;
    }
    return false;
  }
}
