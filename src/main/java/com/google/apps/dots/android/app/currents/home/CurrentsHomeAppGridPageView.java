/*
 * Shows a pager page of the user's apps as an auto-fitting grid of icons, and opens an app's table
 * of contents when its icon is tapped. updatePage stores the page and installs a new ArrayAdapter
 * built from its userApps. Both the adapter's views and the click handler read the stored page, so
 * updatePage must run before the grid is used. The context must be a DotsActivity, which also
 * registers the grid for context menus.
 */
package com.google.apps.dots.android.app.currents.home;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.android.app.widget.DotsTextView;
import com.google.apps.dots.android.app.widget.IconId;
import com.google.protos.dots.DotsShared;

public class CurrentsHomeAppGridPageView extends CurrentsHomePageViewBase<CurrentsHomeStoryPagerAdapter.AppGridPage> {

  private final Navigator navigator = DotsDepend.getInstance(Navigator.class);
  private final GridView gridView;
  private final int iconSize;

  private CurrentsHomeStoryPagerAdapter.AppGridPage page;

  public CurrentsHomeAppGridPageView(Context context) {
    super(context);
    // The cast fails unless the view is created with a DotsActivity context.
    DotsActivity activity = (DotsActivity) getContext();
    setBackgroundColor(getResources().getColor(R.color.currents_home_background));
    int minSize = activity.getResources().getDimensionPixelSize(R.dimen.app_grid_cell_size);
    iconSize = activity.getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
    int margin = getResources().getDimensionPixelSize(R.dimen.app_grid_outer_margin);

    gridView = new GridView(activity);
    gridView.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    gridView.setNumColumns(GridView.AUTO_FIT);
    gridView.setGravity(Gravity.CENTER);
    // Each column is the cell size plus a margin on both sides. For example, a 100 px cell with 8
    // px margins gives 116 px columns. AUTO_FIT fits as many as the width allows, and
    // STRETCH_COLUMN_WIDTH spreads the leftover width across them.
    gridView.setColumnWidth(minSize + margin * 2);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is used to index the stored page's userApps, which is the same list the
        // adapter was built from.
        navigator.showToc(getContext(), page.userApps.get(position).getAppId(), true);
      }
    });
    activity.registerForContextMenu(gridView);
    addView(gridView);
  }

  @Override
  public void updatePage(CurrentsHomeStoryPagerAdapter.AppGridPage page) {
    this.page = page;
    final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    // The resource id is 0 because getView is overridden and inflates its own layout. The array
    // only supplies the item count; views read page.userApps directly.
    gridView.setAdapter(new ArrayAdapter<CategoryAndApp>(
        getContext(), 0, page.userApps.toArray(new CategoryAndApp[0])) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
          itemView = layoutInflater.inflate(R.layout.app_grid_icon, parent, false);
        }
        CategoryAndApp categoryAndApp = page.userApps.get(position);
        DotsShared.ApplicationSummary appSummary = categoryAndApp.appSummary;
        // The view is tagged with its app summary, so code that later holds only the view can find
        // the app.
        itemView.setTag(appSummary);
        DotsTextView title = (DotsTextView) itemView.findViewById(R.id.title);
        CacheableAttachmentView attachmentView =
            (CacheableAttachmentView) itemView.findViewById(R.id.icon);
        title.setText(appSummary.getTitle());
        String rawIconAttachmentId = appSummary.getIconAttachmentId();
        // The icon is resolved from the app id, the category and the raw attachment id, then
        // applied at the configured icon size.
        IconId iconId = IconId.getAppIconId(appSummary.getAppId(), categoryAndApp.category,
            rawIconAttachmentId);
        iconId.apply(attachmentView, iconSize);
        return itemView;
      }
    });
  }

  @Override
  public CurrentsHomeStoryPagerAdapter.AppGridPage getPage() {
    // Returns null until updatePage has been called.
    return page;
  }
}
