/*
 * Holds the ordered sections of one app id and serves them as adapter rows whose ids are hashes of
 * section ids. setAppId cancels pending async lookups, drops registered content URIs, reloads,
 * then watches the new application URI; content changes and filter changes reload through
 * updateSections too. Sections come empty, as the single saved-post section, or asynchronously
 * from the app design cache, optionally limited to one post format. replaceSections swaps the list
 * and notifies observers only when section ids or updated times differ, so an unchanged reload
 * redraws nothing.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.Section;

/**
 * {@link android.widget.ListAdapter} for {@link Section}s of a given edition.
 */
public class SectionAdapter extends BaseContentAdapter {

  private String appId;
  /**
   * When false, filteredPostFormat is ignored by updateSections, so its default only matters after
   * setFilter.
   */
  private boolean filterPostFormat = false;
  private PostFormat filteredPostFormat = PostFormat.TEXT;

  /**
   * Replaced whole rather than mutated, so readers always see one complete snapshot.
   */
  protected ImmutableList<Section> orderedSections = ImmutableList.of();
  private final AsyncHelper asyncHelper = new AsyncHelper();

  public SectionAdapter(Context context) {
    super(context);
  }

  public void setAppId(String appId) {
    if (!Objects.equal(this.appId, appId)) {
      logd.d("setAppId changed %s", appId);
      // Cancelling first stops a late design callback for the old id from replacing sections for
      // the new one.
      asyncHelper.cancelAll();
      unregisterContentUris();
      this.appId = appId;
      updateSections();
      if (!Strings.isNullOrEmpty(appId)) {
        // Only a non-empty id is watched; changes on this URI arrive in onContentChange and
        // reload.
        registerContentUri(DatabaseConstants.Editions.getApplicationUri(appId), false);
      }
    }
  }

  @Override
  protected void onContentChange(Uri uri, boolean selfChange) {
    updateSections();
  }

  /** Filters sections so that only sections with posts of this PostFormat remain. */
  public void setFilter(PostFormat postFormat) {
    // Update the adapter only if the filter is different than what was already set.
    if (!filterPostFormat || filteredPostFormat != postFormat) {
      // Reached when no filter was active or the format differs, so calling setFilter with the
      // same format twice reloads once.
      filteredPostFormat = postFormat;
      filterPostFormat = true;
      updateSections();
    }
  }

  public void unsetFilter() {
    // Reloads even if no filter was set, though replaceSections skips the notify when nothing
    // changed.
    filterPostFormat = false;
    updateSections();
  }

  private void updateSections() {
    if(Strings.isNullOrEmpty(appId)) {
      replaceSections(ImmutableList.<Section>of());
    } else if (SavedPostCache.isSavedPostEdition(appId)) {
      // The saved-post edition gets one built section without consulting the design cache.
      replaceSections(ImmutableList.of(SavedPostCache.getSavedPostEditionSection(appContext)));
    } else  {
      // The callback is bound to asyncHelper, so cancelAll in setAppId discards results still
      // pending.
      DotsDepend.appDesignCache().get(appId, asyncHelper,
          new AsyncHelperCallback<ApplicationDesign>(asyncHelper) {
            @Override
            public void onResultPosted(ApplicationDesign appDesign) {
              if (appDesign == null) {
                replaceSections(ImmutableList.<Section>of());
              } else {
                replaceSections(ImmutableList.copyOf(filterPostFormat ?
                    ApplicationDesignUtil.getOrderedSections(appDesign, filteredPostFormat) :
                    ApplicationDesignUtil.getOrderedSections(appDesign)));
              }
            }
          });
     }
  }

  private void replaceSections(ImmutableList<Section> updatedSections) {
    logd.d("replaceSections - ordered = %d.  updated = %d", orderedSections.size(),
        updatedSections.size());
    boolean same = false;
    // Lists count as the same only when lengths match and every position has equal id and updated
    // time; [a@1, b@2] against [a@1, b@3] differs at index 1 and triggers a notify.
    if (orderedSections.size() == updatedSections.size()) {
      same = true;
      for (int i = 0; i < orderedSections.size(); i++) {
        Section oldSection = orderedSections.get(i);
        Section newSection = updatedSections.get(i);
        if (!oldSection.getSectionId().equals(newSection.getSectionId())
            || (oldSection.getUpdated() != newSection.getUpdated())) {
          same = false;
          break;
        }
      }
    }
    if (!same) {
      orderedSections = updatedSections;
      this.notifyDataSetChanged();
    }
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
    return (position >= 0 && position < orderedSections.size()) ? orderedSections.get(position) : null;
  }

  @Override
  public int getCount() {
    return orderedSections.size();
  }

  @Override
  public Object getItem(int position) {
    // Rows are read through getSection instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public long getItemId(int position) {
    // Out-of-range positions give -1; hasStableIds relies on the hash of each section id staying
    // the same across reloads.
    return (position >= 0 && position < orderedSections.size()) ?
        StringUtil.getLongHash(orderedSections.get(position).getSectionId()) : -1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    throw new UnsupportedOperationException();
  }

@Override
public boolean hasStableIds() {
    return true;
}

}
