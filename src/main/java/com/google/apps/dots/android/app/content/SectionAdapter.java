/*
 * Supplies the ordered sections of one application to a list view, with a count and stable IDs but
 * no item views. Setting an app ID registers for changes on that app's edition URI and loads its
 * sections. Every content change, and every filter change, reloads them. Sections come from the
 * app's cached ApplicationDesign, fetched asynchronously and optionally filtered by post format.
 * The saved-for-later edition is the exception: it gets its single synthetic section directly.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.AsyncHelperCallback;
import com.google.apps.dots.android.app.provider.DatabaseConstants.Editions;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.Section;

/**
 * Adapter for sections in an application.
 */
public class SectionAdapter extends BaseContentAdapter {
  private String appId;
  /**
   * If it's true, sections are filtered by filteredPostFormat.
   */
  private boolean filterPostFormat = false;
  private PostFormat filteredPostFormat;

  /**
   * Starts empty and is replaced as a whole by replaceSections, never changed in place.
   */
  protected ImmutableList<Section> orderedSections = ImmutableList.of();
  /**
   * Shared by every design lookup this adapter starts.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();

  public SectionAdapter(Context context) {
    super(context);
  }

  public void setAppId(String appId) {
    // Equal IDs, including two nulls, change nothing. Otherwise the old URI registration is
    // dropped first, and a null or empty ID stops there without loading.
    if (!Objects.equal(this.appId, appId)) {
      unregisterContentUris();
      this.appId = appId;
      if (Strings.isNullOrEmpty(appId)) {
        return;
      }

      updateSections();
      registerContentUri(Editions.getApplicationUri(appId), false);
    }
  }

  /**
   * Ignores the change uri and reloads the sections on every change.
   */
  @Override
  protected void onContentChange(Uri uri, boolean selfChange) {
    updateSections();
  }

  public void setFilter(PostFormat postFormat) {
    // A different format, or any format while filtering is off, turns filtering on and reloads the
    // sections.
    if (!filterPostFormat || this.filteredPostFormat != postFormat) {
      this.filteredPostFormat = postFormat;
      filterPostFormat = true;
      updateSections();
    }
  }

  public void unsetFilter() {
    // Turning the filter off always reloads, even when filtering was already off.
    filterPostFormat = false;
    updateSections();
  }

  private void updateSections() {
    if (appId == null) {
      replaceSections(ImmutableList.<Section>of());
    } else if (SavedPostCache.isSavedPostEdition(appId)) {
      // The saved-for-later edition is not looked up; its synthetic section is used directly.
      replaceSections(ImmutableList.of(SavedPostCache.getSavedPostEditionSection(appContext)));
    } else {
      ApplicationDesignCache.getSingleton().get(appId, asyncHelper,
          new AsyncHelperCallback<ApplicationDesign>(asyncHelper) {
            @Override
            public void onResultPosted(ApplicationDesign appDesign) {
              // A missing design empties the list.
              if (appDesign == null) {
                replaceSections(ImmutableList.<Section>of());
              } else {
                // The filter fields are read when the result arrives, so a filter change made
                // during the lookup is applied.
                replaceSections(ImmutableList.copyOf(
                    filterPostFormat ? ApplicationDesignUtil.getOrderedSections(
                        appDesign, filteredPostFormat) : ApplicationDesignUtil
                        .getOrderedSections(appDesign)));
              }
            }
          });
    }
  }

  private void replaceSections(ImmutableList<Section> updatedSections) {
    // Going from empty to empty skips the change notice; any other update notifies the view, even
    // one with the same sections.
    if (orderedSections.isEmpty() && updatedSections.isEmpty()) {
      return;
    }
    orderedSections = updatedSections;
    notifyDataSetChanged();
  }

  public boolean hasTextSection() {
    for (Section s : orderedSections) {
      // True if any section names a corresponding image section.
      if (s.hasCorrespondingImageSectionId()) {
        return true;
      }
    }
    return false;
  }

  public String getAppId() {
    return appId;
  }

  public Section getSection(int position) {
    // An out-of-range position returns null rather than throwing.
    if (position >= 0 && position < orderedSections.size()) {
      return orderedSections.get(position);
    }
    return null;
  }

  // Adapter implementation
  @Override
  public int getCount() {
    return orderedSections.size();
  }

  /**
   * Unsupported.
   */
  @Override
  public Object getItem(int position) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getItemId(int position) {
    // The ID is a hash of the section ID, so it follows the section rather than its position; -1
    // marks an out-of-range position.
    return position >= 0 && position < orderedSections.size() ?
        StringUtil.getLongHash(orderedSections.get(position).getSectionId()) : -1;
  }

  /**
   * Unsupported.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasStableIds() {
    // True because getItemId derives IDs from section IDs, not from positions.
    return true;
  }
}
