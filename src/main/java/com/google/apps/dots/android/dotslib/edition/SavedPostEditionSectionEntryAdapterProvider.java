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
  private SectionPostEntryAdapter entryAdapter;

  /**
   * Always supplies the single section that was loaded in the constructor.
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
  public EntryAdapter getEntryAdapter(int position) {
    // Builds the adapter once and reuses it, whatever the position; there is only ever one section.
    if (entryAdapter == null) {
      entryAdapter = new SavedPostEditionSectionPostEntryAdapter(getAppContext(),
          new CustomEditionSectionSupplier());
    }
    return entryAdapter;
  }

  @Override
  public void close() {
    super.close();
    if (entryAdapter != null) {
      entryAdapter.close();
      entryAdapter = null;
    }
  }

  @Override
  public void pause() {
    if (entryAdapter != null) {
      entryAdapter.pauseAutoQuerying();
    }
  }

  @Override
  public void resume() {
    if (entryAdapter != null) {
      entryAdapter.resumeAutoQuerying();
    }
  }

  @Override
  public DotsShared.Section getSection(int position) {
    return section;
  }

  @Override
  public int getCount() {
    // The saved posts edition always has exactly one section.
    return 1;
  }
}
