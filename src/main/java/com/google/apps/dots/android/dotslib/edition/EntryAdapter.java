package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.protos.dots.DotsShared;

/**
 * An interface for adapters of entries.
 */
public interface EntryAdapter extends Adapter {
  /**
   * PLACEHOLDER is what EditionTreeAdapter reports for its loading entry.
   */
  public enum EntryType {
    TOC, SECTION_TOC, SECTION_ENTRY, PLACEHOLDER
  }

  EntryType getEntryType(int position);

  String getEntryId(int position);


  /**
   * EditionTreeAdapter reports Integer.MIN_VALUE instead when a group has no adapter.
   */
  int getEntryVersion(int position);

  /**
   * Gets the count of adjacent entries of the type of the entry at {@code position}.
   */
  int getEntryTypeAdjacentCount(int position);

  /**
   * Returns the number of entries of the requested type.
   */
  int getEntryCount(EntryType type);

  /**
   * Returns {@code true} if the entry at {@code position} has pages.
   */
  boolean hasPages(int position);

  /**
   * The canonical way of getting a view for an entry.
   */
  View getEntryView(int position, Context context, DotsShared.Application app,
      PagedWidgetList.LayoutContext layoutContext);

  /**
   * Checks if this adapter is waiting for data.
   */
  boolean isDataPending();

  /**
   * Checks for updated content.
   */
  void checkForUpdate();
}
