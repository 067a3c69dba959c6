/*
 * Finds one random unread featured post among a given set of apps and attaches its primary image
 * to the row. A row is kept only when that image loaded as an opaque bitmap. setCategoryAndAppIds
 * sets the inputs and rebuilds the query. The query is then run once if auto-querying is on.
 * Queries run on the network-images queue, and getBitmap reads the stored bitmap back by position.
 */
package com.google.apps.dots.android.app.currents.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.content.ExtendedContentValues;
import com.google.apps.dots.android.app.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.app.provider.AttachmentStore;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;

/**
 * An adapter for querying the posts for the featured post in a category.
 */
public class CategoryFeaturedPostAdapter extends BasePostSummaryAdapter {
  /**
   * Key under which onLoadContentValues stores the decoded bitmap in each row and getBitmap reads
   * it back.
   */
  public static final String BITMAP_KEY = "_bitmap";
  private final AttachmentStore attachmentStore = DotsDepend.getInstance(AttachmentStore.class);
  private DotsCategory category;
  private List<String> appIds;

  public CategoryFeaturedPostAdapter(Context context) {
    super(context);
    // Queries are placed on the network-images queue, because each loaded row may fetch an image
    // attachment.
    setQueryQueue(DotsAsyncTask.Queue.NETWORK_IMAGES);
  }

  /**
   * @param category which doubles as whether or not a query should be made
   * @param appIds pool of app ids to find a featured post in or {@code null} for no query
   */
  public CategoryFeaturedPostAdapter setCategoryAndAppIds(
      DotsCategory category, List<String> appIds) {
    this.category = category;
    this.appIds = appIds;
    // The query is rebuilt before querying, so the new category and ids are used by queryOnce.
    initQuery();
    if (isAutoQuerying()) {
      queryOnce();
    }
    return this;
  }

  @Override
  protected ContentQuery makeContentQuery() {
    Collection<String> queryAppIds = appIds;
    // A null category, or null or empty app ids, all collapse to an empty app id list for the IN
    // clause.
    if (category == null || appIds == null || appIds.isEmpty()) {
      queryAppIds = ImmutableList.of();
    }

    Uri uri = DatabaseConstants.Posts.CONTENT_URI;
    String[] projection = getDefaultProjection();
    // The row limit is carried in the sort clause, so the database returns a single randomly
    // ordered row.
    String sortOrder = "RANDOM() LIMIT 1";
    SelectionBuilder selection = new SelectionBuilder();
    selection.whereEquals(Columns.IS_READ_COLUMN, "0");
    selection.whereEquals(Columns.FEATURED_COLUMN, "1");
    selection.whereIn(Columns.APP_ID_COLUMN, queryAppIds);

    return new ContentQuery(uri, projection, selection.getSelection(), selection.getSelectionArgs(), sortOrder);
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues row) {
    // The base class loads the row first. The "_postSummary" value is then read from it.
    super.onLoadContentValues(row);
    DotsShared.PostSummary postSummary = (DotsShared.PostSummary) row.get("_postSummary");
    String attachmentId = null;
    if (postSummary != null && postSummary.hasPrimaryImage()) {
      attachmentId = postSummary.getPrimaryImage().getAttachmentId();
    }
    if (attachmentId != null) {
      TransformAttachment attachment = attachmentStore.getAttachment(
          postSummary.getAppId(), attachmentId, null, true);
      // Only opaque bitmaps are kept.
      if (attachment != null) {
        TransformAttachment.TransformedBitmap bitmap = attachment.getBitmap();
        // Bitmaps with an alpha channel are not stored, so keepResult drops those rows.
        if (bitmap != null && !attachment.hasAlpha()) {
          row.put(BITMAP_KEY, bitmap.bitmap);
        }
      }
    }
  }

  @Override
  protected boolean keepResult(ExtendedContentValues result) {
    // A row needs both the base class checks and a stored bitmap. A post whose image is missing or
    // has alpha is therefore not shown.
    return super.keepResult(result) && result.get(BITMAP_KEY) != null;
  }

  /**
   * Returns null for an invalid position, otherwise the opaque bitmap stored for that row.
   */
  public Bitmap getBitmap(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return (Bitmap) getContentValues(position).get(BITMAP_KEY);
  }
}
