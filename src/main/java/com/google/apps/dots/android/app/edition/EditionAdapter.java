/*
 * Presents a table-of-contents adapter followed by a section-entry adapter as one merged list, and
 * answers per-row questions by routing each merged position to whichever of the two adapters owns
 * it. Both parts can be passed in, or else they are created from the activity. setAppId and the
 * filter calls forward to them, and close releases them. Row lookups go through mapFunction, whose
 * callback receives the owning adapter and the position local to it.
 */
package com.google.apps.dots.android.app.edition;

import android.util.Log;
import android.util.Pair;
import android.widget.Adapter;

import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.content.BaseQueryAdapter;
import com.google.apps.dots.android.app.util.MergeAdapter;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

public class EditionAdapter extends MergeAdapter implements EntryAdapterProvider {
  private final String LOG_TAG = "EditionAdapter";

  private final TocAdapter tocAdapter;
  private final SectionEntryAdapterProvider sectionEntryAdapter;
  private String appId;

  public EditionAdapter(DotsActivity activity, TocAdapter tocAdapter,
          SectionEntryAdapterProvider sectionEntryAdapter) {
    super(null);
    // Null arguments fall back to new default adapters, so both fields are non-null for the
    // object's whole life, which the unchecked calls below rely on.
    this.tocAdapter = tocAdapter != null ? tocAdapter : new TocAdapter(activity);
    this.sectionEntryAdapter = sectionEntryAdapter != null ? sectionEntryAdapter :
            new SectionEntryAdapterProvider(activity, false);
    // The array order sets the merged order: table-of-contents rows take the lowest positions and
    // section entries follow them.
    setAdapters(new Adapter[] {this.tocAdapter, this.sectionEntryAdapter});
  }

  public EditionAdapter(DotsActivity activity) {
    this(activity, null, null);
  }

  public void setFilter(DotsShared.Item.Value.AltFormat.PostFormat filter) {
    sectionEntryAdapter.setFilter(filter);
  }

  public void unsetFilter() {
    sectionEntryAdapter.unsetFilter();
  }

  public void setAppId(String appId) {
    // Objects.equal treats two nulls as equal, so repeating the current id, null included, leaves
    // both child adapters untouched; only a real change is pushed down to them.
    if (!Objects.equal(appId, this.appId)) {
      this.appId = appId;
      tocAdapter.setAppId(appId);
      sectionEntryAdapter.setAppId(appId);
    }
  }

  public String getItemDisplayName(final int position) {
    return mapFunction(position, new Function<Pair<Adapter, Integer>, String>() {
      @Override
      public String apply(Pair<Adapter, Integer> map) {
        String name = null;
        // Section rows are named by their local position, while any table-of-contents row gets the
        // single name from tocAdapter; a row from any other adapter yields null.
        if (map.first instanceof SectionEntryAdapterProvider) {
          SectionEntryAdapterProvider seap = (SectionEntryAdapterProvider) map.first;
          name = seap.getItemDisplayName(map.second);
        } else if (map.first instanceof TocAdapter) {
          name = tocAdapter.getName();
        }
        return name;
      }
    });
  }

  @Override
  public String getEntryId(int position) {
    return mapFunction(position, new Function<Pair<Adapter, Integer>, String>() {
      @Override
      public String apply(Pair<Adapter, Integer> map) {
        String id = null;
        // An adapter that cannot map a row to an entry is logged and gives null rather than
        // throwing.
        if (map.first instanceof EntryAdapterProvider) {
          EntryAdapterProvider eap = (EntryAdapterProvider) map.first;
          id = eap.getEntryId(map.second);
        } else {
          Log.e(LOG_TAG, "One of the merged adapters in does not implement EntryAdapterProvider.");
        }
        return id;
      }
    });
  }

  @Override
  public EntryAdapter getEntryAdapter(int position) {
    return mapFunction(position, new Function<Pair<Adapter, Integer>, EntryAdapter>() {
      @Override
      public EntryAdapter apply(Pair<Adapter, Integer> map) {
        EntryAdapter entryAdapter = null;
        // Same routing as getEntryId: the owning child resolves its own local position into an
        // EntryAdapter.
        if (map.first instanceof EntryAdapterProvider) {
          EntryAdapterProvider eap = (EntryAdapterProvider) map.first;
          entryAdapter = eap.getEntryAdapter(map.second);
        } else {
          Log.e(LOG_TAG, "One of the merged adapters in does not implement EntryAdapterProvider.");
        }
        return entryAdapter;
      }
    });
  }

  public void close() {
    // First closes each merged adapter that is a BaseQueryAdapter, then closes the two held
    // adapters directly.
    for (int i = 0; i < adapters.length; i++) {
      if ((adapters[i] != null) && (adapters[i] instanceof BaseQueryAdapter)) {
        BaseQueryAdapter queryAdapter = (BaseQueryAdapter) adapters[i];
        queryAdapter.close();
      }
    }
    tocAdapter.close();
    sectionEntryAdapter.close();
  }
}
