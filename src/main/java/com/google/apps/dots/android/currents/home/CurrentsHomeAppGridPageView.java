/*
 * Shows the user's apps as an auto-fitting grid of icons on a home pager page. updatePage stores
 * the page and installs a new ArrayAdapter over page.userApps. Tapping a cell opens that app's
 * table of contents through the navigator. The grid is registered for context menus, and each
 * cell's view carries its ApplicationSummary as a tag.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.home.CurrentsHomeStoryPagerAdapter.AppGridPage;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.protos.dots.DotsShared;

/**
 * A view that displays a GridView with app icons for locating possible apps to visit.
 *
 */
public class CurrentsHomeAppGridPageView extends CurrentsHomePageViewBase<AppGridPage> {

  // UI
  private final GridView gridView;

  private final int iconSize;
  private AppGridPage page;

  public CurrentsHomeAppGridPageView(Context context) {
    super(context);

    // The context must be a DotsActivity, or this cast throws.
    DotsActivity activity = (DotsActivity) getContext();

    setBackgroundColor(getResources().getColor(R.color.currents_home_background));

    final int GRID_SIZE = activity.getResources().getDimensionPixelSize(
        R.dimen.app_grid_cell_size);
    iconSize = activity.getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
    final int padding = getResources().getDimensionPixelSize(R.dimen.app_grid_outer_margin);

    gridView = new GridView(activity);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    gridView.setLayoutParams(layoutParams);
    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    gridView.setNumColumns(GridView.AUTO_FIT);
    gridView.setGravity(Gravity.CENTER);
    // The column width is the cell size plus padding on both sides. For example, with a cell of
    // 100 and padding of 10, columns are 120 wide; a 500-wide grid fits 4 columns, and the stretch
    // mode spreads the leftover 20 across them.
    gridView.setColumnWidth(GRID_SIZE + 2*padding);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Reads the page field at click time, so the position indexes the same userApps list the
        // current adapter was built from.
        DotsDepend.navigator().showToc(getContext(),
            page.userApps.get(position).getAppId(), true);
      }
    });

    activity.registerForContextMenu(gridView);
    addView(gridView);
  }

  @Override
  public void updatePage(AppGridPage page) {
    this.page = page;
    final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    // Resource 0 is passed because getView inflates its own layout.
    gridView.setAdapter(new ArrayAdapter<CategoryAndApp>(getContext(), 0, page.userApps
        .toArray(new CategoryAndApp[] {})) {

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled cell is reused as is, and every field is rewritten below.
        if (convertView == null) {
          view = layoutInflater.inflate(R.layout.app_grid_icon, parent, false);
        }

        CategoryAndApp categoryAndApp = page.userApps.get(position);
        DotsShared.ApplicationSummary appSummary = categoryAndApp.appSummary;
        view.setTag(appSummary);

        DotsTextView title = (DotsTextView) view.findViewById(R.id.title);
        CacheableAttachmentView img = (CacheableAttachmentView) view.findViewById(R.id.icon);

        title.setText(appSummary.getTitle());
        String iconAttachmentId = appSummary.getIconAttachmentId();
        // The icon is chosen from the app id, category and icon attachment, then drawn at
        // iconSize.
        IconId iconId = IconId.getAppIconId(appSummary.getAppId(), categoryAndApp.category,
            iconAttachmentId);
        iconId.apply(img, iconSize);
        return view;
      }

    });
  }

  @Override
  public AppGridPage getPage() {
    return page;
  }
}
