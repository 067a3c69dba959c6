/*
 * Feeds the action bar dropdown with one app's sections, plus an italic "customize" footer row
 * when customization is offered. Customization is offered when the app id is real and the category
 * is not PICK_OF_WEEK. In that case the section list comes from a PreferredSectionAdapter and is
 * refreshed through a registered observer; otherwise it is fixed from the app design's ordering.
 * The closed spinner view shows the app title over the selected section's name. close must be
 * called to unregister the observer.
 */
package com.google.apps.dots.android.app.currents.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.apps.dots.android.app.util.WidgetUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Adapter for a dropdown navigation mode sections in the Currents home action bar.
 */
public class AppActionBarSpinnerAdapter extends BaseAdapter {
  /**
   * Tag that marks an inflated closed-spinner view as reusable, so getView only recycles views
   * carrying it.
   */
  private static final String CURRENT_ITEM_VIEW_TAG = "i";
  public static final int VIEW_TYPE_SECTION = 1;
  // A footer can be added to offer customization options.
  private static final int VIEW_TYPE_FOOTER = 100;

  private final Context context;
  private final CategoryAndApp categoryAndApp;
  /**
   * Replaced as a whole list, never edited in place, whenever the preferred sections change.
   */
  private List<DotsShared.Section> orderedSections = Lists.newArrayList();
  private final boolean showCustomize;
  private DotsShared.ApplicationDesign appDesign;
  private DataSetObserver preferredSectionObserver;
  private PreferredSectionAdapter preferredSectionAdapter;

  public AppActionBarSpinnerAdapter(Context context, CategoryAndApp categoryAndApp,
      DotsShared.ApplicationDesign appDesign) {
    Preconditions.checkNotNull(appDesign);
    this.context = context;
    this.categoryAndApp = categoryAndApp;
    this.appDesign = appDesign;
    // The footer and the live preferred-section list depend on this flag. A null or fake app id,
    // or the PICK_OF_WEEK category, turns both off.
    showCustomize = !ObjectId.isNullOrFakeAppId(categoryAndApp.appSummary.getAppId())
        && categoryAndApp.category != DotsCategory.PICK_OF_WEEK;
    if (showCustomize) {
      preferredSectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
          // Pulls the whole current list again instead of applying deltas, then tells the spinner
          // to redraw.
          orderedSections = preferredSectionAdapter.getPreferredSections();
          notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
          // An invalidation is handled the same way as a change, so the list is reloaded in both
          // cases.
          onChanged();
        }
      };
      // The field is assigned before the observer is registered, because the observer dereferences
      // it when it fires.
      preferredSectionAdapter = PreferredSectionAdapter.get(getAppId(), context);
      preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
      orderedSections = preferredSectionAdapter.getPreferredSections();
    } else {
      orderedSections = ApplicationDesignUtil.getOrderedSections(appDesign);
    }
  }

  /**
   * Needed only when the observer was registered; otherwise preferredSectionAdapter is null and
   * nothing is done.
   */
  public void close() {
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
  }

  @Override
  public int getCount() {
    // Example: 3 sections with customization give a count of 4, and the footer sits at position 3.
    // An empty list gives 0, so the footer never appears on its own.
    return orderedSections.isEmpty() ? 0
        : orderedSections.size() + (showCustomize ? 1 : 0);
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    // The footer's id is a resource id. Section ids are hashes of the section id string, which
    // stay stable across reloads as hasStableIds promises.
    if (showCustomize && position == (getCount() - 1)) {
      return R.id.customizeAppsChildId;
    } else {
      DotsShared.Section section = getSection(position);
      return section == null ? 0 : StringUtil.getLongHash(section.getSectionId());
    }
  }

  @Override
  public int getItemViewType(int position) {
    if (showCustomize && position == (getCount() - 1)) {
      return VIEW_TYPE_FOOTER;
    } else {
      return VIEW_TYPE_SECTION;
    }
  }

  private String getAppId() {
    return categoryAndApp.appSummary.getAppId();
  }

  public DotsShared.Section getSection(int position) {
    // Negative positions yield null. Other positions index orderedSections directly.
    return position < 0 ? null : orderedSections.get(position);
  }

  /**
   * Returns the section name shown as the subtitle, or null for a negative position.
   */
  private String getSubtitle(int position) {
    if (position < 0) {
      return null;
    }
    appDesign.getApplication();
    return getSection(position).getName();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    // Section rows reuse a convert view only when it carries the tag. The footer is built as a
    // fresh dropdown row by passing null.
    if (getItemViewType(position) == VIEW_TYPE_SECTION) {
      view = WidgetUtil.checkConvertViewTag(convertView, CURRENT_ITEM_VIEW_TAG);
      if (view == null) {
        view = LayoutInflater.from(context).inflate(
            R.layout.currents_home_action_bar_list_item_selected, parent, false);
        view.setTag(CURRENT_ITEM_VIEW_TAG);
      }
      TextView titleTextView = (TextView) view.findViewById(R.id.title);
      titleTextView.setText(categoryAndApp.getTitle(context));
      TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle);
      subtitleTextView.setText(getSubtitle(position));
    } else {
      view = getDropDownView(position, null, parent);
    }
    return view;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // Dropdown rows are inflated as a single TextView, which the casts below rely on.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(
          R.layout.currents_home_action_bar_list_item, parent, false);
    }
    // The typeface is set on both branches, so a recycled footer view does not leave italics on a
    // section row.
    if (getItemViewType(position) == VIEW_TYPE_FOOTER) {
      ((TextView) convertView).setText(R.string.customize);
      ((TextView) convertView).setTypeface(null, Typeface.ITALIC);
    } else {
      ((TextView) convertView).setText(getSubtitle(position));
      ((TextView) convertView).setTypeface(null, Typeface.NORMAL);
    }
    return convertView;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * Returns the position of a section given its sectionId
   */
  public int getSelectedIndex(String sectionId) {
    // Positions here line up with spinner positions, because sections come first and the footer is
    // last. A null or unknown id gives INVALID_POSITION.
    if (sectionId != null) {
      for (int i = 0; i < orderedSections.size(); i++) {
        DotsShared.Section section = orderedSections.get(i);
        if (section.getSectionId().equals(sectionId)) {
          return i;
        }
      }
    }
    return ListView.INVALID_POSITION;
  }
}
