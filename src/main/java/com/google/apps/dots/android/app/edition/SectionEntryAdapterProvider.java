/*
 * Hands out one post-entry adapter per section row, creating each on first request and reusing it
 * afterwards, keyed by section id. Every adapter it creates gets a supplier that reads the section
 * fresh from ApplicationDesignCache, so an adapter can pick up later edits to its section. close,
 * pause and resume are passed on to every cached adapter, and close also empties the cache.
 */
package com.google.apps.dots.android.app.edition;

import android.content.Context;

import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.SectionAdapter;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * Adapter that provides an EntryAdapter for each section, creating and caching
 * them by section id.
 */
public class SectionEntryAdapterProvider extends SectionAdapter implements EntryAdapterProvider {
  
  /**
   * Holds one adapter per section id. Two positions with the same id share one adapter.
   */
  private final Map<String, SectionPostEntryAdapter> adapterMap = Maps.newHashMap();
  /**
   * Passed unchanged to every section adapter this provider creates.
   */
  private final boolean showOnlyGotoMenuPosts;

  public SectionEntryAdapterProvider(Context context, boolean showOnlyGotoMenuPosts) {
    super(context);
    this.showOnlyGotoMenuPosts = showOnlyGotoMenuPosts;
  }

  @Override
  public EntryAdapter getEntryAdapter(int position) {
    // A position with no section has no id, so the result stays null and nothing is cached.
    SectionPostEntryAdapter adapter = null;
    String sectionId = getEntryId(position);
    if (sectionId != null) {
      adapter = adapterMap.get(sectionId);
      if (adapter == null) {
        adapter = new SectionPostEntryAdapter(getAppContext(),
            new SectionFromAppDesignCache(sectionId), showOnlyGotoMenuPosts);
        adapterMap.put(sectionId, adapter);
      }
    }
    return adapter;
  }

  @Override
  public String getEntryId(int position) {
    DotsShared.Section section = getSection(position);
    return section != null ? section.getSectionId() : null;
  }
  
  public String getItemDisplayName(int position) {
    DotsShared.Section section = getSection(position);
    return section != null ? section.getName() : null;
  }

  @Override
  public void close() {
    // Each adapter is closed before the map is cleared. A later getEntryAdapter call then builds a
    // fresh adapter instead of reusing a closed one.
    super.close();
    for (SectionPostEntryAdapter adapter : adapterMap.values()) {
      adapter.close();
    }
    adapterMap.clear();
  }

  public void pause() {
    for (SectionPostEntryAdapter adapter : adapterMap.values()) {
      adapter.pauseAutoQuerying();
    }
  }

  public void resume() {
    for (SectionPostEntryAdapter adapter : adapterMap.values()) {
      adapter.resumeAutoQuerying();
    }
  }
  
  /**
   * Looks the section up again on each get, using the outer adapter's app id. It returns whatever
   * the cache holds at that moment, which may be null.
   */
  private class SectionFromAppDesignCache implements Supplier<DotsShared.Section> {
    private final String sectionId;

    public SectionFromAppDesignCache(String sectionId) {
      this.sectionId = sectionId;
    }
    
    @Override
    public DotsShared.Section get() {
      return ApplicationDesignCache.getSingleton().getSection(getAppId(), sectionId);
    }
  }
}
