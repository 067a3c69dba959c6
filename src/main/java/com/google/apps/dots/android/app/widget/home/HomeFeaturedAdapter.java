/*
 * Presents the featured posts from the local featured table as a list of views, forwarding count,
 * items, ids and views to a private query-backed adapter. Each view it returns has a hardware
 * layer enabled. The inner adapter runs a randomly ordered query for 'app' section posts from the
 * three days before the newest such post, joined with edition metadata. It fills pooled
 * HomeFeaturedWidget instances, choosing the post image, then the edition splash, then a category
 * drawable as the picture. A DataSetObserver relays the inner adapter's change and invalidation
 * events to this adapter's own observers. close() detaches that observer and closes the inner
 * adapter.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.content.ApplicationSummaryCache;
import com.google.apps.dots.android.app.content.BaseQueryAdapter;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.content.PostSummaryCache;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.util.AnimationUtil;
import com.google.apps.dots.android.app.util.SoftAsserts;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.List;

public class HomeFeaturedAdapter extends BaseAdapter {

  private final FeaturedAdapter featuredAdapter;

  // Retrieve all the posts from the newest post time less 3 days.
  private static final long MIN_CANDYPANE_POST_AGE_MS = 1000 * 60 * 60 * 24 * 3;

  public HomeFeaturedAdapter(Context context, List<HomeFeaturedWidget> widgetPool) {
    featuredAdapter = new FeaturedAdapter(context, widgetPool);
    featuredAdapter.registerDataSetObserver(featuredObserver);
  }

  /**
   * The observer is unregistered first, so any change reported while the inner adapter closes is
   * not relayed outward.
   */
  public void close() {
    featuredAdapter.unregisterDataSetObserver(featuredObserver);
    featuredAdapter.close();
  }

  @Override
  public int getCount() {
    return featuredAdapter.getCount();
  }

  @Override
  public Object getItem(int position) {
    return featuredAdapter.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return featuredAdapter.getItemId(position);
  }

  @Override
  public View getView(int position, View recycledView, ViewGroup parent) {
    recycledView = featuredAdapter.getView(position, recycledView, parent);
    // Applied to every view handed out, whether a pooled widget or an empty placeholder.
    AnimationUtil.setEnableHardwareLayer(recycledView, true);
    return recycledView;
  }

  /**
   * Maps an edition category to its drawable; any value not listed falls back to the science and
   * technology drawable.
   */
  protected static int getResourceIdForCategory(DotsShared.Category category) {
    switch (category) {
      case BUSINESS:
        return R.drawable.business;
      case ENTERTAINMENT:
        return R.drawable.entertainment;
      case LIFESTYLE:
        return R.drawable.lifestyle;
      case NEWS:
        return R.drawable.news;
      case SCIENCE_TECH:
        return R.drawable.science_and_technology;
      case SPORTS:
        return R.drawable.sports;
      case OTHER:
        return R.drawable.other;
      default:
        return R.drawable.science_and_technology;
    }
  }

  private static class FeaturedAdapter extends BaseQueryAdapter {
    private final List<HomeFeaturedWidget> widgetPool;

    public FeaturedAdapter(Context context, List<HomeFeaturedWidget> widgetPoolList) {
      // Starts with no cursor at ASYNC_LOW priority; the constructor then installs the query built
      // from getSql.
      super(context, null, Priority.ASYNC_LOW);
      widgetPool = widgetPoolList;
      changeQuery(createQuery());
    }


    /**
     * Returns null when no cursor exists for the position. Column names must match the aliases in
     * getSql.
     */
    private String getColumnString(int position, String columnName) {
      String value = null;
      Cursor cursor = (Cursor) getItem(position);
      if (cursor != null) {
        value = cursor.getString(cursor.getColumnIndex(columnName));
      }
      return value;
    }

    /**
     * Returns the post summary given the cursor. return null if post summary not found.
     */
    private DotsShared.PostSummary getPostSummary(Cursor cursor) {
      // Looks the post up in PostSummaryCache using the row's appId and postId. A miss is reported
      // through SoftAsserts and null is returned.
      String appId = cursor.getString(cursor.getColumnIndex("appId"));
      String postId = cursor.getString(cursor.getColumnIndex("postId"));
      DotsShared.PostSummary postSummary = PostSummaryCache.getSingleton().get(postId, appId);
      SoftAsserts.assertNotNull(postSummary, getClass(), "Post not found: appId=%s, postId=%s",
          appId, postId);
      return postSummary;
    }

    @Override
    public View getView(int position, View unusedView, ViewGroup parent) {
      // The recycled view argument is ignored; views come from the widget pool instead.
      Cursor cursor = (Cursor) getItem(position);
      View view = null;
      HomeFeaturedWidget unusedWidget = null;

      // The loop does not stop at the first match, so the last widget in the pool with no parent
      // is the one used.
      for (HomeFeaturedWidget widget : widgetPool) {
        if (widget.getParent() == null) {
          unusedWidget = widget;
          view = unusedWidget;
        }
      }

      // With no cursor for the position, the selected widget is returned without being updated.
      if (cursor != null) {
        int fallbackResId = -1;
        String fallbackImageAttachmentId = null;
        DotsShared.PostSummary postSummary = getPostSummary(cursor);
        if (postSummary == null) {
          // A missing post summary yields an empty placeholder View, and the pooled widget stays
          // unattached.
          view = new View(getContext());
        } else {
          // Only posts with a primary image from a non-trending edition supply their own picture;
          // a null app summary also skips it.
          if (postSummary.hasPrimaryImage()) {
            DotsShared.ApplicationSummary appSummary =
                ApplicationSummaryCache.getSingleton().get(postSummary.getAppId());
            // Don't show trending page primary images in candypane.
            if (appSummary != null
                && appSummary.getType() != DotsShared.ApplicationSummary.Type.TRENDING) {
              fallbackImageAttachmentId = postSummary.getPrimaryImage().getAttachmentId();
            }
          }

          String appIconId = getColumnString(position, "appIconId");
          String appName = getColumnString(position, "appName");

          // If the post itself didn't have an image, use the edition splash instead.
          if (Strings.isNullOrEmpty(fallbackImageAttachmentId)) {
            // emptyToNull turns an empty splash id into null, so the widget receives either a real
            // id or null.
            fallbackImageAttachmentId =
                Strings.emptyToNull(getColumnString(position, "appSplashId"));
          }

          // Fallback image resource from the edition's category.
          String categoryString = getColumnString(position, "category");
          // The stored category string must be an exact enum constant name for valueOf. When it is
          // empty, fallbackResId stays -1, which the widget treats as no fallback.
          if (!Strings.isNullOrEmpty(categoryString)) {
            DotsShared.Category category = DotsShared.Category.valueOf(categoryString);
            fallbackResId = getResourceIdForCategory(category);
          }

          unusedWidget.updateFeatured(appIconId, appName, fallbackImageAttachmentId, fallbackResId,
              postSummary);
        }
      }

      return view;
    }

    /**
     * The LEFT OUTER JOIN keeps featured rows that have no edition row; their category, splash,
     * icon and name come back null and take the fallbacks above. The cutoff is strict: with newest
     * time T, a post at T minus 2 days is included and one at exactly T minus 3 days is not.
     * RANDOM() reshuffles the order each time the query runs.
     */
    protected String getSql() {
      return "SELECT"
          + " f._id AS _id,"
          + " f.postId AS postId,"
          + " f.appId AS appId,"
          + " a.category AS category,"
          + " a.appSplashId AS appSplashId ,"
          + " a.appIconId AS appIconId ,"
          + " a.appName AS appName FROM featured"
          + " f  LEFT OUTER JOIN editions a "
          + " ON f.appId = a.appId"
          + " WHERE f.sectionId = 'app'"
          + " AND f.postExternalCreatedTime > "
          + "( SELECT MAX(postExternalCreatedTime)"
          + " - " + MIN_CANDYPANE_POST_AGE_MS
          + " FROM featured"
          + " WHERE sectionId = 'app')"
          + " ORDER BY RANDOM()";
    }

    protected ContentQuery createQuery() {
      String sql = getSql();
      // No selection arguments; the SQL is fully built into the string.
      return new ContentQuery(sql, null, DotsContentUris.FEATURED);
    }

    @Override
    protected void onContentChanged() {
      super.onContentChanged();
    }

    @Override
    public void notifyDataSetChanged() {
      // Suppress notifyDataSetChanged if the item ids have not changed.
      if (didItemIdsChange()) {
        super.notifyDataSetChanged();
      }
    }

    @Override
    public void notifyDataSetInvalidated() {
      super.notifyDataSetInvalidated();
    }

    @Override
    protected void onCursorIterate(Cursor cursor) {
      // Warm the post and application summary caches for each row.
      DotsShared.PostSummary summary = getPostSummary(cursor);
      if (summary != null) {
        ApplicationSummaryCache.getSingleton().get(summary.getAppId());
      }
    }

    @Override
    protected void onCursorReady(Cursor cursor) {
      // Hands each newly loaded cursor to the base class's iterate.
      iterate(cursor);
    }
  }

  /**
   * Relays inner events to this adapter's observers. Because the inner notifyDataSetChanged drops
   * calls when item ids are unchanged, outward change events follow the same rule.
   */
  private final DataSetObserver featuredObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      super.onChanged();
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      notifyDataSetInvalidated();
    }
  };
}
