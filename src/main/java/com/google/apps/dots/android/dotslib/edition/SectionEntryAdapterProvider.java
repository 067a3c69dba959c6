/*
 * Turns each section row of the underlying SectionAdapter into a SectionPostEntryAdapter, created
 * on first request and kept per section ID so later lookups reuse it. Each child reads its Section
 * through a supplier that queries the app design cache on every get instead of holding a copy.
 * close, pause and resume reach every child created so far. close also empties the map, so a later
 * getEntryAdapter builds fresh children.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.SectionAdapter;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.Section;

import java.util.Map;

public class SectionEntryAdapterProvider extends SectionAdapter implements EntryAdapterProvider {

  /**
   * Keyed by section ID; entries stay until close clears them.
   */
  private final Map<String, SectionPostEntryAdapter> adapterMap = Maps.newHashMap();
  private final boolean showOnlyGotoMenuPosts;

  public SectionEntryAdapterProvider(Context context, boolean showOnlyGotoMenuPosts) {
    super(context);
    this.showOnlyGotoMenuPosts = showOnlyGotoMenuPosts;
  }

  @Override
  public EntryAdapter getEntryAdapter(int position) {
    // A position with no section returns null, and nothing is cached for it.
    SectionPostEntryAdapter adapter = null;
    String sectionId = getEntryId(position);
    if (sectionId != null) {
      adapter = adapterMap.get(sectionId);
      if (adapter == null) {
        adapter = createEntryAdapter(sectionId);
        adapterMap.put(sectionId, adapter);
      }
    }
    return adapter;
  }

  protected SectionPostEntryAdapter createEntryAdapter(String sectionId) {
    return new SectionPostEntryAdapter(getAppContext(),
        new SectionFromAppDesignCache(sectionId), showOnlyGotoMenuPosts);
  }

  @Override
  public String getEntryId(int position) {
    Section section = getSection(position);
    return section != null ? section.getSectionId() : null;
  }

  /**
   * Class that makes it possible to fetch a section from the cache whenever a given section is
   * requested by the adapter (instead of caching them all).
   */
  private class SectionFromAppDesignCache implements Supplier<Section> {

    private final String sectionId;


    public SectionFromAppDesignCache(String sectionId) {
      super();
      this.sectionId = sectionId;
    }


    @Override
    public Section get() {
      // The enclosing provider's app ID is read on each call, so the lookup uses whatever app ID
      // it reports at that moment.
      return DotsDepend.appDesignCache().getSection(getAppId(), sectionId);
    }
  }

  public String getItemDisplayName(int position) {
    Section section = getSection(position);
    return section != null ? section.getName() : null;
  }

  @Override
  public void close() {
    // The provider's own resources are closed before the child adapters, and the map is then
    // cleared so closed children are never handed out again.
    super.close();
    for (SectionPostEntryAdapter adapter : adapterMap.values()) {
      adapter.close();
    }
    adapterMap.clear();
  }

  public void pause() {
    // Only children already in the map are paused; a child created after pause starts its own
    // auto-query in its constructor.
    for (SectionPostEntryAdapter sectionPostEntryAdapter : adapterMap.values()) {
      sectionPostEntryAdapter.pauseAutoQuerying();
    }
  }

  public void resume() {
    for (SectionPostEntryAdapter sectionPostEntryAdapter : adapterMap.values()) {
      sectionPostEntryAdapter.resumeAutoQuerying();
    }
  }

}
