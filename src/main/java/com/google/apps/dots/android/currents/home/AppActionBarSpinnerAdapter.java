/*
 * Supplies the action bar spinner views for one app's sections on the home screen. The section
 * list is either the user's preferred sections, kept current by a DataSetObserver on
 * PreferredSectionAdapter, or the design's fixed order. When customizing is allowed, a customize
 * row follows the sections. The adapter remembers the selected id so callers can drop selection
 * events that repeat it or that follow a data change. close must be called to unregister the
 * observer.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Adapter to provide the necessary views for populating the action bar spinner in Currents Home.
 *
 */
public class AppActionBarSpinnerAdapter extends BaseAdapter {

  /**
   * Values returned by getItemViewType, which returns -1 for positions out of range.
   */
  public static final int VIEW_TYPE_SECTION = 1;
  public static final int VIEW_TYPE_CUSTOMIZE = 2;
  private final Context context;
  private final CategoryAndApp categoryAndApp;
  private final boolean showCustomize;
  private DotsShared.ApplicationDesign appDesign;
  private List<DotsShared.Section> orderedSections = Lists.newArrayList();
  private DataSetObserver preferredSectionObserver;
  private PreferredSectionAdapter preferredSectionAdapter;
  /**
   * Starts at Long.MIN_VALUE until setSelectedId is called.
   */
  private long selectedAdapterId = Long.MIN_VALUE;
  /**
   * A one-shot flag, consumed and reset by ignoreSelectionEvent(long).
   */
  private boolean ignoreSelectionEvent;

  public AppActionBarSpinnerAdapter(Context context, CategoryAndApp categoryAndApp,
      DotsShared.ApplicationDesign appDesign) {
    Preconditions.checkNotNull(appDesign);
    this.context = context;
    this.categoryAndApp = categoryAndApp;
    this.appDesign = appDesign;
    // Customize appears only for a real app id outside the pick-of-week category; only that case
    // follows the user's preferred sections.
    showCustomize = !ObjectId.isNullOrFakeAppId(categoryAndApp.appSummary.getAppId())
        && categoryAndApp.category != DotsCategory.PICK_OF_WEEK;
    if (showCustomize) {
      preferredSectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
          // The list is re-read on every change. If the selected id is gone, the next selection
          // event is marked to be ignored.
          orderedSections = preferredSectionAdapter.getPreferredSections();
          ignoreSelectionEvent = !containsId(selectedAdapterId);
          notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
          onChanged();
        }
      };
      // This registration is undone only by close.
      preferredSectionAdapter = PreferredSectionAdapter.get(getAppId(), context);
      preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
      orderedSections = preferredSectionAdapter.getPreferredSections();
    } else {
      orderedSections = ApplicationDesignUtil.getOrderedSections(appDesign);
    }
  }

  public void setSelectedId(long id) {
    selectedAdapterId = id;
  }

  private boolean containsId(long id) {
    // The scan goes through getItemId, so the customize row's id also counts as present.
    for (int i = 0; i < getCount(); i++) {
      if (getItemId(i) == id) {
        return true;
      }
    }
    return false;
  }

  public void ignoreNextSelectionEvent() {
    ignoreSelectionEvent = true;
  }

  /**
   * Returns true if this item selection event should be ignored since the selected id is the same,
   * or because ignoreNextSelectionEvent was called.
   */
  public boolean ignoreSelectionEvent(long id) {
    // For example, with selectedAdapterId 42, an event for 42 is ignored. The flag is cleared on
    // every call, so ignoreNextSelectionEvent affects just one event.
    boolean toReturn = selectedAdapterId == id || ignoreSelectionEvent;
    ignoreSelectionEvent = false;
    return toReturn;
  }

  public void close() {
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
  }

  @Override
  public int getCount() {
    // An empty section list gives 0 even with customize on, so the customize row never appears
    // alone. Three sections with customize give 4.
    return orderedSections.isEmpty() ? 0 : orderedSections.size() + (showCustomize ? 1 : 0);
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    long id;
    if (position >= 0 && position < getCount()) {
      // The last row is customize, and its id is a resource id rather than a hash.
      if (showCustomize && position == getCount() - 1) {
        id = R.id.customizeAppsChildId;
      } else {
        DotsShared.Section section = getSection(position);
        // The section id is hashed to a long. This keeps ids stable across reorderings, as
        // hasStableIds promises.
        id = StringUtil.getLongHash(section.getSectionId());
      }
    } else {
      id = AdapterView.INVALID_ROW_ID;
    }
    return id;
  }

  @Override
  public int getItemViewType(int position) {
    return position < 0 || position >= getCount() ? -1 :
          (showCustomize && position == getCount() - 1) ? VIEW_TYPE_CUSTOMIZE : VIEW_TYPE_SECTION;
  }

  private String getAppId() {
    return categoryAndApp.appSummary.getAppId();
  }

  public DotsShared.Section getSection(int position) {
    // Returns null for the customize position, since that position lies past orderedSections.
    return position < 0 || position >= orderedSections.size() ? null : orderedSections.get(position);
  }

  private String getSubtitle(int position) {
    String subtitle = null;
    if (position >= 0 && position < orderedSections.size()) {
      appDesign.getApplication();
      DotsShared.Section section = getSection(position);
      subtitle = section.getName();
    }
    return subtitle;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = null;
    switch (getItemViewType(position)) {
      case VIEW_TYPE_SECTION:
        // A convert view is reused only if it carries the section tag.
        view = WidgetUtil.checkConvertViewTag(convertView, CURRENT_ITEM_VIEW_SECTION_TAG);
        if (view == null) {
          view = LayoutInflater.from(context)
              .inflate(R.layout.currents_home_action_bar_list_item_selected, parent, false);
          view.setTag(CURRENT_ITEM_VIEW_SECTION_TAG);
        }
        ((TextView) view.findViewById(R.id.title)).setText(categoryAndApp.getTitle(context));
        ((TextView) view.findViewById(R.id.subtitle)).setText(getSubtitle(position));
        break;
      case VIEW_TYPE_CUSTOMIZE:
        // The customize item never reuses a convert view.
        view = getDropDownView(position, null, parent);
        break;
    }
    return view;
  }

  private static final String CURRENT_ITEM_VIEW_DROPDOWN_TAG = "d";
  private static final String CURRENT_ITEM_VIEW_SECTION_TAG = "s";

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = WidgetUtil.checkConvertViewTag(convertView, CURRENT_ITEM_VIEW_DROPDOWN_TAG);
      view = LayoutInflater.from(context)
          .inflate(R.layout.currents_home_action_bar_list_item, parent, false);
      view.setTag(CURRENT_ITEM_VIEW_DROPDOWN_TAG);
    }
    // The typeface is set in both branches because a recycled view may still be italic from a
    // customize row.
    if (getItemViewType(position) == VIEW_TYPE_CUSTOMIZE) {
      ((TextView)view).setText(R.string.customize);
      ((TextView)view).setTypeface(null, Typeface.ITALIC);
    } else {
      ((TextView)view).setText(getSubtitle(position));
      ((TextView)view).setTypeface(null, Typeface.NORMAL);
    }
    return view;
  }

  /**
   * A spinner takes a single view type (Android 5 and up check it); the views are told apart by
   * their tags.
   */
  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * Returns the index among sections only, or INVALID_POSITION for a null or unknown id.
   */
  public int getSelectedIndex(String sectionId) {
    if (sectionId != null) {
      for (int i = 0; i < orderedSections.size(); i++) {
        DotsShared.Section section = orderedSections.get(i);
        if (section.getSectionId().equals(sectionId)) {
          return i;
        }
      }
    }
    return AdapterView.INVALID_POSITION;
  }
}
