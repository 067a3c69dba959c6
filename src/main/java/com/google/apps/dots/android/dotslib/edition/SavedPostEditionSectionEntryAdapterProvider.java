/*
 * Provides entry adapters for a single section, the saved-post edition section loaded once in the
 * constructor. getSection and getCount report that one section for every position, and
 * createEntryAdapter ignores the section id, each time building a new saved-post entry adapter
 * whose supplier returns the same section.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;

import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.common.base.Supplier;
import com.google.protos.dots.DotsShared;

/**
 * SectionEntryAdapterProvider that always returns a SavedPostEditionSectionPostEntryAdapter.
 */
public class SavedPostEditionSectionEntryAdapterProvider extends SectionEntryAdapterProvider {
  private final DotsShared.Section section;

  /**
   * Returns the outer instance's section field, so each entry adapter sees the provider's section.
   */
  class CustomEditionSectionSupplier implements Supplier<DotsShared.Section> {
    @Override
    public DotsShared.Section get() {
      return section;
    }
  }

  public SavedPostEditionSectionEntryAdapterProvider(Context context) {
    super(context, false);
    section = SavedPostCache.getSavedPostEditionSection(context);
  }

  @Override
  protected SectionPostEntryAdapter createEntryAdapter(String sectionId) {
    // There is only ever one section, the one loaded in the constructor.
    return new SavedPostEditionSectionPostEntryAdapter(getAppContext(),
        new CustomEditionSectionSupplier());
  }

  @Override
  public DotsShared.Section getSection(int position) {
    return section;
  }

  @Override
  public int getCount() {
    return 1;
  }
}
