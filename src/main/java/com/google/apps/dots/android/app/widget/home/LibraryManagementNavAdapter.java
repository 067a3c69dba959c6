/*
 * Backs the category navigation list with one row per Category, in the insertion order of
 * CATEGORY_INDEX, so each row's position equals its mapped index. The owning LibraryManagementView
 * passes itself in, and every selection goes through showCategory, which records the current
 * category and asks that view to run the category search. Selections come from the default at
 * construction or from a row click. In highlight mode the adapter tracks one selected row by
 * position and by view, and recolours rows as they are built and clicked; otherwise rows only get
 * a touch highlight.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.constants.Category;
import com.google.apps.dots.android.app.widget.HighlightTouchListener;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

/**
 * {@link ArrayAdapter} for the edition search & navigation view.
 */
public class LibraryManagementNavAdapter extends ArrayAdapter<Category> {

  private final LibraryManagementView libraryManagementView;
  /**
   * Category most recently passed to showCategory. It stays null when the constructor gets a
   * default category that is not in CATEGORY_INDEX and no row has been clicked yet.
   */
  private Category currentItem;
  private View selectedView;
  private final LayoutInflater layoutInflater;
  /**
   * Adapter position of the highlighted row. The constructor always replaces this starting value,
   * with either the default category's index or 0.
   */
  private int selectedViewIndex = 1;
  private final boolean shouldHighlight;

  /**
   * Linked map, so iterating keySet yields categories in the listed order, and the index stored
   * for each equals its adapter position.
   */
  public static final Map<Category, Integer> CATEGORY_INDEX = Maps.newLinkedHashMap();

  static {
        CATEGORY_INDEX.put(Category.FEATURED, 0);
        CATEGORY_INDEX.put(Category.RECOMMENDED, 1);
        CATEGORY_INDEX.put(Category.NEWS, 2);
        CATEGORY_INDEX.put(Category.BUSINESS, 3);
        CATEGORY_INDEX.put(Category.DESIGN, 4);
        CATEGORY_INDEX.put(Category.ENTERTAINMENT, 5);
        CATEGORY_INDEX.put(Category.LIFESTYLE, 6);
        CATEGORY_INDEX.put(Category.SCIENCE_TECH, 7);
        CATEGORY_INDEX.put(Category.SPORTS, 8);
        CATEGORY_INDEX.put(Category.CURATORS, 9);
        CATEGORY_INDEX.put(Category.OTHER, 10);
        CATEGORY_INDEX.put(Category.BLOGS, 11);
  }

  public LibraryManagementNavAdapter(Context context, boolean shouldHighlight,
      LibraryManagementView libraryManagementView, Category defaultCategory) {
    super(context, 0, new ArrayList<Category>());
    this.shouldHighlight = shouldHighlight;
    this.libraryManagementView = libraryManagementView;
    for (Category item : CATEGORY_INDEX.keySet()) {
      add(item);
    }
    layoutInflater = LayoutInflater.from(context);
    // A category absent from the map, including null, yields null here. For example, NEWS gives
    // index 2 and starts its search, while null leaves index 0 and starts no search.
    Integer defaultCategoryIndex = CATEGORY_INDEX.get(defaultCategory);
    if (defaultCategoryIndex != null) {
      selectedViewIndex = defaultCategoryIndex;
      showCategory(defaultCategory);
    } else {
      selectedViewIndex = 0;
    }
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    final Category item = getItem(position);
    // A fresh row is built on every call and the recycled view is ignored, so highlight state is
    // always reapplied from selectedViewIndex.
    RelativeLayout result = new RelativeLayout(getContext());
    if (shouldHighlight) {
      layoutInflater.inflate(R.layout.add_more_category, result, true);
      AbsListView.LayoutParams params =
          new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getContext().getResources()
              .getDimensionPixelSize(R.dimen.add_more_category_height));
      result.setLayoutParams(params);
    } else {
      layoutInflater.inflate(R.layout.add_more_category_small, result, true);
      result.setOnTouchListener(new HighlightTouchListener(result, getContext().getResources().
          getDrawable(R.drawable.flat_list_selected)));
    }
    TextView title = (TextView) result.findViewById(R.id.categoryName);
    if (shouldHighlight) {
      if (selectedViewIndex == position) {
        highlightCategory(result);
        selectedView = result;
      } else {
        unhighlightCategory(result);
      }
    }
    Integer resId = item.titleResource;
    if (resId != 0) {
      title.setText(getContext().getString(resId));
    }
    result.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (shouldHighlight) {
          // The previously selected row is cleared before the clicked one is coloured, so only one
          // row stays highlighted. selectedView may be null, which unhighlightCategory ignores.
          unhighlightCategory(selectedView);
          highlightCategory(v);
          selectedViewIndex = position;
          selectedView = v;
        }
        showCategory(item);
      }
    });
    return result;
  }

  public void showCategory(Category category) {
    currentItem = category;
    libraryManagementView.showCategorySearch(category);
  }

  public Category getCurrentItem() {
    return currentItem;
  }

  public int getSelectedIndex() {
    return selectedViewIndex;
  }

  private void unhighlightCategory(View v) {
    if (v != null) {
      TextView textView = (TextView) v.findViewById(R.id.categoryName);
      textView.setTextColor(Color.BLACK);
      v.setBackgroundColor(Color.WHITE);
    }
  }

  private void highlightCategory(View v) {
    if (v != null) {
      TextView textView = (TextView) v.findViewById(R.id.categoryName);
      textView.setTextColor(Color.WHITE);
      v.setBackgroundColor(Color.parseColor("#0099CC"));
    }
  }
}
