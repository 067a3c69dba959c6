/*
 * Maps between a flat range of positions and {group, child} pairs of an EditionTreeAdapter. It
 * keeps a cached child count for each group and uses their sum as its count. The constructor
 * builds the cache, and every tree callback rebuilds it once open() has registered the observer.
 * After close() unregisters the observer, the cache is not refreshed again until the next open().
 * Items and views are not supported, so the class serves only to translate positions and report a
 * count, and it passes tree changes on to its own observers.
 */
package com.google.apps.dots.android.app.edition;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.apps.dots.android.dotslib.edition.EditionTreeAdapter;
import com.google.apps.dots.android.dotslib.edition.TreeAdapter;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Flattens the groups of an {@link EditionTreeAdapter} into a single linear range of positions.
 */
public class LinearEditionAdapter extends BaseAdapter {
  private static final Logd LOGD = Logd.get(LinearEditionAdapter.class);

  /**
   * Child count of each group in group order, filled by recalcTotalCount; getPairPosition and
   * getPosition both walk it.
   */
  private List<Integer> groupCounts;
  private int totalCount;
  private final EditionTreeAdapter parentAdapter;

  /**
   * Keeps open and close paired, so the observer is registered at most once and is unregistered
   * only if it was registered.
   */
  private boolean observerRegistered = false;

  /**
   * Counts recalculations; it is read only by the debug log line.
   */
  private int recalcTimes;
  private final TreeAdapter.TreeDataSetObserver treeDataSetObserver;

  public LinearEditionAdapter(EditionTreeAdapter parentAdapter) {
    this.parentAdapter = parentAdapter;
    groupCounts = Lists.newArrayList();
    // Counts are read once here, before any observer exists; afterwards open() and the tree
    // callbacks refresh them.
    recalcTotalCount();
    treeDataSetObserver = new TreeAdapter.TreeDataSetObserver() {

      // Content and count changes rebuild the cache and report a change, while an invalidated
      // group rebuilds it and reports invalidation instead.
      @Override
      public void onGroupChanged(int groupPosition) {
        recalcTotalCount();
        notifyDataSetChanged();
      }

      @Override
      public void onGroupCountChange() {
        recalcTotalCount();
        notifyDataSetChanged();
      }

      @Override
      public void onGroupInvalidated(int groupPosition) {
        recalcTotalCount();
        notifyDataSetInvalidated();
      }
    };
  }

  public void open() {
    if (!observerRegistered) {
      parentAdapter.registerDataSetObserver(treeDataSetObserver);
      observerRegistered = true;
      // Counts are rebuilt on open because tree changes made while no observer was registered went
      // unseen.
      recalcTotalCount();
      notifyDataSetChanged();
    }
  }

  public void close() {
    if (observerRegistered) {
      parentAdapter.unregisterDataSetObserver(treeDataSetObserver);
      observerRegistered = false;
    }
  }

  private void recalcTotalCount() {
    recalcTimes++;
    totalCount = 0;
    groupCounts.clear();
    // Every group is read again each time, so the list length matches the tree's group count at
    // the moment of the call.
    for (int i = 0; i < parentAdapter.getGroupCount(); i++) {
      int groupCount = parentAdapter.getChildCount(i);
      groupCounts.add(groupCount);
      totalCount += groupCount;
    }
    LOGD.d("Recalc " + recalcTimes + " " + groupCounts.toString());
  }

  /**
   * Convert a linear position to {group, child}
   */
  public Pair<Integer, Integer> getPairPosition(int position) {
    int pos = position;
    int group = 0;
    int child;
    // With one group or none, or with a position inside the first group, the position is already
    // the child index in group 0.
    if (groupCounts.size() > 1 && pos > groupCounts.get(0) - 1) {
      // Whole groups are subtracted until pos goes negative. For counts [3,4,2] and position 5:
      // 5-3=2 (group 1), then 2-4=-2 (group 2), so the loop exits, group steps back to 1, and
      // child is 4+(-2)=2, giving {1,2}.
      while (pos >= 0) {
        pos -= groupCounts.get(group++);
      }
      group--;
      child = groupCounts.get(group) + pos;
    } else {
      child = pos;
    }

    LOGD.d("Pair position " + position + " " + group + " " + child);
    return new Pair<Integer, Integer>(group, child);
  }

  @Override
  public int getCount() {
    return totalCount;
  }

  /**
   * Calculate linear position from group and child positions.
   */
  public int getPosition(int group, int child) {
    int position = 0;
    // Groups beyond the end of the cache add nothing. For counts [3,4,2], group 1 and child 2 give
    // 3+2=5, the reverse of getPairPosition.
    for (int i = 0; i < group; i++) {
      if (i < groupCounts.size()) {
        position += groupCounts.get(i);
      }
    }

    LOGD.d("getPosition " + (position + child) + " " + group + " " + child);
    return position + child;
  }

  @Override
  public Object getItem(int position) {
    // Only the count and the position mapping carry meaning here; item and view access always
    // throws.
    throw new UnsupportedOperationException("No items in a LinearEditionAdapter");
  }

  @Override
  public long getItemId(int position) {
    throw new UnsupportedOperationException("No items in a LinearEditionAdapter");
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    throw new UnsupportedOperationException("No views in a LinearEditionAdapter");
  }

}
