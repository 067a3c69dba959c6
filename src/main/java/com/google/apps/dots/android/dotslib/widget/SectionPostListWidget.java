/*
 * Shows a white, full-screen list of post summaries for a section. A FrameLayout holds a ListView
 * that stops one action-bar height above the bottom, plus a view filling that bottom strip which
 * toggles the activity chrome when clicked. The inner adapter runs the given ContentQuery, which
 * it starts in its constructor, and loads summaries with the section's app ID. Tapping a row
 * reports the page number to the status listener and opens the post through the navigator; the
 * adapter is closed when the widget is detached from its window.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.PostSummaryView;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

/**
 * Widget for displaying a set of post summaries grouped by a given {@link DotsShared.Section}.
 */
public class SectionPostListWidget extends FrameLayout implements DotsWidget {

  private final SectionPostListAdapter adapter;
  private final ListView list;
  private final Navigator navigator;
  /**
   * Null until setStatusListener is called; showItem checks for null before using it.
   */
  private DotsWidgetStatusListener statusListener;

  public SectionPostListWidget(final Context context, Section section, Navigator navigator,
      ContentQuery query) {
    super(context);
    adapter = new SectionPostListAdapter(context, section, query);
    this.navigator = navigator;

    list = new ListView(context);
    list.setAdapter(adapter);
    // A null divider of zero height lets rows sit directly against each other.
    list.setDivider(null);
    list.setDividerHeight(0);
    list.setCacheColorHint(0);
    list.setSelector(android.R.color.transparent);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.showItem(context, position);
      }
    });

    list.setBackgroundColor(Color.WHITE);
    setBackgroundColor(Color.WHITE);
    // This drawable replaces the transparent selector set above, so it is the one in effect.
    list.setSelector(R.drawable.flat_list_selector);

    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // The bottom margin leaves an action-bar-high strip free for the click area added below.
    lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
    addView(list, lp);

    // View below the list that toggles the chrome when clicked.
    View clickConsumer = new View(context);
    // The context is cast to DotsActivity, so this widget must be created with one for the click
    // to work.
    clickConsumer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((DotsActivity) context).toggleChromeVisibility();
      }
    });
    // Matches background of Tabloid.
    clickConsumer.setBackgroundResource(R.color.tabloid_background);
    lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        context.getResources().getDimensionPixelSize(R.dimen.action_bar_default_height));
    lp.gravity = Gravity.BOTTOM;
    addView(clickConsumer, lp);
  }

  @Override
  protected void onDetachedFromWindow() {
    adapter.close();
  }

  @Override
  public void scrollToPageLocation(PageLocation location) {
    final float pageFraction = location.getNonNullPageFraction();
    // Only fractions strictly between 0 and 1 act, so the 0 and 1 fractions passed by scrollToEdge
    // return without scrolling.
    if (!(pageFraction > 0 && pageFraction < 1)) {
      return;
    }

    // The scroll waits for the adapter's next data change, then the observer removes itself so it
    // runs once; a fraction of 0.5 with 40 items selects index 20.
    adapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        float index = pageFraction * adapter.getCount();
        list.setSelection((int) index);
        adapter.unregisterDataSetObserver(this);
      }
    });
  }

  @Override
  public void scrollToEdge(boolean rightEdge) {
    scrollToPageLocation(
        rightEdge ? PageLocation.fromFraction(1f) : PageLocation.fromFraction(0f));
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener listener) {
    statusListener = listener;
  }

  private class SectionPostListAdapter extends BasePostSummaryAdapter {

    private final DotsShared.Section section;
    private final PostSummaryView.Builder postViewBuilder;
    private final ContentQuery baseQuery;

    public SectionPostListAdapter(Context context, Section section, ContentQuery query) {
      super(context);
      this.section = section;
      this.baseQuery = query;
      postViewBuilder = PostSummaryView.newBuilder().setShowDateAndAuthor(true);
      // The fields are assigned first, because makeContentQuery and getAppIdForPostSummaryLoading
      // read them.
      initQuery();
      startAutoQuery();
    }

    /**
     * Show the item in the given post position, and update the page number if the statusListener is
     * set.
     */
    public void showItem(Context context, int position) {
      // Invalid positions do nothing; the page count is reported as not final.
      if (isPositionValid(position)) {
        if (statusListener != null) {
          statusListener.updatePageNumber(position, getCount(), false);
        }
        PostSummary summary = getPostSummary(position);
        if (summary != null) {
          navigator.showPost((DotsActivity) context, summary);
        }
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PostSummary summary = getPostSummary(position);
      PostSummaryView postSummaryView;
      // A recycled view is rebound through the builder; otherwise a new view is made in the
      // widget's context, and a null summary leaves the view unbound.
      if (convertView != null) {
        postSummaryView = postViewBuilder.build(convertView);
      } else {
        postSummaryView = postViewBuilder.build(SectionPostListWidget.this.getContext(), parent);
      }
      if (summary != null) {
        postSummaryView.bindPostSummaryToView(summary);
      }
      return postSummaryView.getView();
    }

    @Override
    protected ContentQuery makeContentQuery() {
      return baseQuery;
    }

    @Override
    protected String getAppIdForPostSummaryLoading() {
      // A null section gives a null app ID.
      return (section == null) ? null : section.getAppId();
    }
  }
}
