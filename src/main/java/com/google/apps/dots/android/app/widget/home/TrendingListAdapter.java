/*
 * Builds every row view for a trending-editions query up front and serves those views to a
 * ListView. When the query completes, each cursor row becomes a topic view holder filed under the
 * first of its category codes. Each category then becomes one inflated section view holding its
 * topic rows, and a final "add more" section is appended after them. getCount and getView read
 * only that prebuilt list, so nothing is bound lazily and recycled views are ignored. cleanUp
 * empties the list and the category map on every completion and on close, so views from an earlier
 * result are never kept.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.constants.TrendingCategory;
import com.google.apps.dots.android.app.content.BaseQueryAdapter;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.android.app.widget.DotsFont;
import com.google.apps.dots.android.app.widget.DotsTextView;
import com.google.apps.dots.android.app.widget.HighlightTouchListener;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Renders trending data inside of the ListView. Trending divides itself
 * into its own categories (world, sports, etc.),
 * and each category has its own topics. Gets all the trending topics from a query on {@link DotsContentUris#EDITIONS}.
 */
public class TrendingListAdapter extends BaseQueryAdapter {

  /**
   * Used by each topic's click handler and by the "add more" row's click handler.
   */
  private final Navigator navigator;

  // List of the categories, their topics, and "add more" views to be displayed
  private final List<View> topicCategoryList = Lists.newArrayList();

  // Maps from categories to their topic view holders. Each TrendingTopicViewHolder has a category property.
  private final Multimap<TrendingCategory, TrendingTopicViewHolder> topicMapping = LinkedHashMultimap.create();

  private final Context context;
  private final LayoutInflater layoutInflater;

  /**
   * Both sizes are read once from dimension resources and applied to every icon and icon frame,
   * including the "add more" row.
   */
  private final int iconPixelSize;
  private final int iconPixelSizeWithBorder;

  public TrendingListAdapter(Context context, Navigator navigator, LayoutInflater layoutInflater) {
    super(context, null, true, Priority.ASYNC_LOW, null);
    this.context = context;
    this.navigator = navigator;
    this.layoutInflater = layoutInflater;

    iconPixelSize = context.getResources().getDimensionPixelSize(R.dimen.trending_icon_size);
    iconPixelSizeWithBorder = context.getResources().getDimensionPixelSize(R.dimen.trending_icon_size_with_border);

    // Starts the load right away; until completeQuery runs, topicCategoryList is empty, so
    // getCount returns 0.
    changeQuery(createQuery());
  }

  @Override
  public void close() {
    super.close();
    // Runs after super.close() so the prebuilt views and the category map are dropped along with
    // the adapter.
    cleanUp();
  }

  /**
   * Clears the mappings from the categories to their topics and the category list.
   */
  private void cleanUp() {
    topicMapping.clear();
    topicCategoryList.clear();
  }

  @Override
  protected void completeQuery(Future<Cursor> task, Cursor cursor) {
    super.completeQuery(task, cursor);
    // Clearing here makes each result a full rebuild; without it, sections from the previous
    // result would be appended again before the new ones.
    cleanUp();

    // Resolved once per completion and reused for every row's time text.
    RelDate relDate = DotsDepend.getInstance(RelDate.class);

    // A null, empty or closed cursor skips building, which leaves only the "add more" section in
    // the list.
    if (cursor != null && cursor.getCount() > 0 && !cursor.isClosed()) {
      cursor.moveToFirst();

      do {
        final TrendingTopicViewHolder topic = new TrendingTopicViewHolder(context);

        String appId = cursor.getString(cursor.getColumnIndex("appId"));
        topic.setAppId(appId);

        // Trending topics can be associated with multiple TrendingCategories, but we only need to get the first one right now.
        String allTrendingCategoryCodes = cursor.getString(cursor.getColumnIndex("trendingNewsCategories"));
        // Only the first comma-separated code is kept, e.g. "a,b" gives "a"; a value without a
        // comma is used whole.
        String firstTrendingCategoryCode = allTrendingCategoryCodes.split(",")[0];
        // The looked-up category becomes the multimap key, so it decides which section this topic
        // lands in.
        topic.category = TrendingCategory.getCategoryForTrendingCode(firstTrendingCategoryCode);

        // Apply the layout to the view holder.
        topic.setView(layoutInflater.inflate(R.layout.home_trending_topic, null /* root */));
        topic.setIcon((CacheableAttachmentView) topic.getView().findViewById(R.id.icon));
        // The icon gets the plain size and its frame gets the bordered size, so the frame stays
        // larger than the icon it surrounds.
        setSquareBounds(topic.getView().findViewById(R.id.icon), iconPixelSize);
        final View iconFrame = topic.getView().findViewById(R.id.icon_frame);
        setSquareBounds(iconFrame, iconPixelSizeWithBorder);
        TextView title = (TextView) topic.getView().findViewById(R.id.trending_topic_name);
        title.setMaxLines(2);
        topic.setTitle(title);
        topic.sources = (TextView) topic.getView().findViewById(R.id.trending_topic_sources);
        topic.sources.setText(cursor.getString(cursor.getColumnIndex("appDescription")));
        final DotsTextView time = (DotsTextView) topic.getView().findViewById(R.id.trending_topic_time);
        Long trendingOn = cursor.getLong(cursor.getColumnIndex("trendingOn"));
        if (trendingOn != null) {
          String timeText = relDate.relativePastTimeString(trendingOn);
          time.setText(timeText);
          time.setTextColor(getContext().getResources().getColor(R.color.tabloid_tile_byline));
          time.setTypeface(DotsFont.LIGHT_SANS.getTypeface(getContext()), Typeface.ITALIC);
          // After each layout, the time text is hidden if its bottom falls below the icon frame's
          // bottom, which keeps the row no taller than its icon.
          time.setOnLayoutListener(new DotsTextView.OnLayoutListener() {
            @Override
            public void onLayout(DotsTextView view, boolean changed, int left, int top, int right, int bottom) {
              // Hide the text once it is lower than the icon's bottom.
              if (view.getBottom() > iconFrame.getBottom()) {
                view.setVisibility(View.GONE);
              }
            }
          });
        }
        final View touchablePartOfView = topic.getView().findViewById(R.id.trending_topic);
        // Captured as final for this row, so each click handler navigates with its own row's name.
        final String appName = cursor.getString(cursor.getColumnIndex("appName"));
        touchablePartOfView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            topic.click(appName, navigator);
          }
        });
        touchablePartOfView.setOnTouchListener(new HighlightTouchListener(
            touchablePartOfView, getContext().getResources().getDrawable(R.drawable.flat_list_selected)));
        // Hands this row's name and icon id to the holder's inherited getView.
        topic.getView(appName, cursor.getString(cursor.getColumnIndex("appIconId")), 0);

        // LinkedHashMultimap keeps keys in order of first insertion and each key's values in
        // insertion order. Sections therefore follow the query's category order, and topics within
        // a section follow trendingOn descending.
        topicMapping.put(topic.category, topic);
      } while (cursor.moveToNext());

      // Fill up topicCategoryList with one section view per category, holding that category's topics.
      for (TrendingCategory trendingCategory : topicMapping.keySet()) {
        // One section per category; its header is the category title in upper case, followed by
        // that category's topic views in order.
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.home_trending_category, /* root= */ null);
        Collection<TrendingTopicViewHolder> topics = topicMapping.get(trendingCategory);
        TextView title = (TextView) view.findViewById(R.id.section_name);
        title.setText(context.getString(trendingCategory.titleResource).toUpperCase());
        for (TrendingTopicViewHolder holder : topics) {
          view.addView(holder.getView());
        }
        topicCategoryList.add(view);
      }
    }

    // Add an "add more" button as the last category
    topicCategoryList.add(createAddMoreView());

    // Tells the ListView to ask again for the count and views after the list has been rebuilt.
    notifyDataSetChanged();
  }

  /**
   * Writes into the view's existing layout params, so the view must already have them, as inflated
   * children do.
   */
  private void setSquareBounds(View view, int size) {
    view.getLayoutParams().width = size;
    view.getLayoutParams().height = size;
  }

  /**
   * Holds the views of a single trending topic along with its category.
   */
  private class TrendingTopicViewHolder extends HomeEditionViewHolder {
    /**
     * Set from the row's first category code; it is the multimap key under which this holder is
     * stored.
     */
    TrendingCategory category;
    TextView sources;

    public TrendingTopicViewHolder(Context context) {
      super(context, iconPixelSize);
    }
  }

  /**
   * Creates the "add more" view.
   */
  private View createAddMoreView() {
    // Reuses the category section layout with its name hidden and its header wrapper shrunk to 4
    // pixels, so the row sits under an almost empty header.
    LinearLayout addMoreCategory = (LinearLayout) layoutInflater.inflate(R.layout.home_trending_category, /* root= */ null);

    addMoreCategory.findViewById(R.id.section_name).setVisibility(View.GONE);
    addMoreCategory.findViewById(R.id.section_name_wrapper).getLayoutParams().height = 4;

    final View addMoreView;
    addMoreView = layoutInflater.inflate(R.layout.home_trending_topic, null /* root */);
    final CacheableAttachmentView icon = (CacheableAttachmentView) addMoreView.findViewById(R.id.icon);
    icon.setImageResource(R.drawable.add_more_icon);
    setSquareBounds(addMoreView.findViewById(R.id.icon), iconPixelSize);
    setSquareBounds(addMoreView.findViewById(R.id.icon_frame), iconPixelSizeWithBorder);

    TextView title = (TextView) addMoreView.findViewById(R.id.trending_topic_name);
    title.setText(R.string.add_trends_title);

    title.setTypeface(title.getTypeface(), Typeface.BOLD);
    title.setTextColor(getContext().getResources().getColor(R.color.blue_button_dark));
    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) title.getLayoutParams();
    // With the sources line hidden, the title is centred vertically in the row.
    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
    addMoreView.findViewById(R.id.trending_topic_sources).setVisibility(View.GONE);
    final View touchablePartOfView = addMoreView.findViewById(R.id.trending_topic);
    touchablePartOfView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigator.showManageContent(context, false);        
      }
    });
    touchablePartOfView.setOnTouchListener(
        new HighlightTouchListener(touchablePartOfView, getContext().getResources().getDrawable(R.drawable.flat_list_selected)));

    addMoreCategory.addView(addMoreView);

    return addMoreCategory;
  }

  /**
   * Creates a query that pulls the trending information from editions,
   * ordered by category order ascending, then by trending date descending.
   *
   * @return a content query with the trending information.
   */
  protected ContentQuery createQuery() {
    Uri uri = DotsContentUris.EDITIONS;
    // Keeps only editions whose summary type equals the TRENDING enum number. The ORDER BY
    // produces the category and date ordering that the multimap preserves.
    String sql = "SELECT editions._id, editions.appId, editions.appName, editions.appIconId, editions.appDescription,"
        + " editions.trendingNewsCategories, editions.trendingOn"
        + " FROM editions"
        + " WHERE (editions.appSummaryType = " + DotsShared.ApplicationSummary.Type.TRENDING.getNumber() + ")"
        + " ORDER BY trendingNewsCategoriesOrder ASC"
        + ", trendingOn DESC";
    return new ContentQuery(sql, null, uri);
  }

  @Override
  public int getCount() {
    // Before the first completion this is 0; afterwards it is the number of categories plus one
    // for "add more", e.g. 3 categories give 4.
    return topicCategoryList.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // For positions in range, the prebuilt view is returned and convertView is ignored;
    // convertView is returned only for out-of-range positions.
    return (topicCategoryList != null && position >= 0 && position < topicCategoryList.size())
        ? topicCategoryList.get(position)
        : convertView;
  }
}
