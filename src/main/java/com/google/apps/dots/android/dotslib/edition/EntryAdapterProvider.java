package com.google.apps.dots.android.dotslib.edition;

import android.widget.Adapter;

/**
 * An interface for requesting entry adapters.
 */
public interface EntryAdapterProvider extends Adapter {

  /**
   * May return null; EditionTreeAdapter then treats the group as having no children.
   */
  EntryAdapter getEntryAdapter(int position);

  String getEntryId(int position);
}
