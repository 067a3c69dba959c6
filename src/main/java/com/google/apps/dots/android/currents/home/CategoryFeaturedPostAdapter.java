/*
 * Queries the posts table for one random unread featured post among the app ids set through
 * setCategoryAndAppIds. As each row loads, the post's primary image is fetched from
 * AttachmentStore. The bitmap is stored under BITMAP_KEY only when it has no alpha, keepResult
 * drops rows without it, and getBitmap reads it back. Queries run on the network images queue.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.provider.AttachmentStore;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;

/**
 * A ContentAdapter that picks one random unread featured post from the given apps, keeping it only
 * if its primary image is an opaque bitmap.
 *
 */
public class CategoryFeaturedPostAdapter extends BasePostSummaryAdapter {
  public static final String BITMAP_KEY = "_bitmap";
  private DotsCategory category;
  private List<String> appIds;

  private final AttachmentStore attachmentStore = DotsDepend.attachmentStore();

  public CategoryFeaturedPostAdapter(Context context) {
    super(context);
    setQueryQueue(DotsAsyncTask.Queue.NETWORK_IMAGES);
  }

  public CategoryFeaturedPostAdapter setCategoryAndAppIds(DotsCategory category, List<String> appIds) {
    this.category = category;
    this.appIds = appIds;
    // initQuery must follow the assignments because makeContentQuery reads these fields.
    initQuery();
    if (isAutoQuerying()) {
      queryOnce();
    }
    return this;
  }

  @Override
  protected ContentQuery makeContentQuery() {
    Collection<String> appIds = CategoryFeaturedPostAdapter.this.appIds;
    // With no category or no ids, the app filter gets an empty list instead of being left out of
    // the selection.
    if (category == null || appIds == null || appIds.isEmpty()) {
      appIds = ImmutableList.of();
    }
    Uri uri = DatabaseConstants.Posts.contentUri();
    String[] projection = getDefaultProjection();
    SelectionBuilder selection = new SelectionBuilder();
    selection.whereEquals(Columns.IS_READ_COLUMN, "0");
    selection.whereEquals(Columns.FEATURED_COLUMN, "1");
    selection.whereIn(Columns.APP_ID_COLUMN, appIds);
    // LIMIT 1 rides in the sort order string, so the database picks a single random row.
    String sortOrder = "RANDOM() LIMIT 1";
    return new ContentQuery(
        uri, projection, selection.getSelection(), selection.getSelectionArgs(), sortOrder);
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    super.onLoadContentValues(contentValues);
    DotsShared.PostSummary postSummary = (DotsShared.PostSummary) contentValues.get("_postSummary");
    String attachmentId = null;
    // A post without a primary image leaves attachmentId null, and no bitmap is stored for it.
    if (postSummary != null && postSummary.hasPrimaryImage()) {
      attachmentId = postSummary.getPrimaryImage().getAttachmentId();
    }
    if (attachmentId != null) {
      TransformAttachment transformAttachment =
          attachmentStore.getAttachment(postSummary.getAppId(), attachmentId, null, true);
      if (transformAttachment != null) {
        TransformAttachment.TransformedBitmap transformedBitmap = transformAttachment.getBitmap();
        // Only opaque bitmaps are kept. A missing attachment, a missing bitmap or one with alpha
        // leaves BITMAP_KEY unset.
        if (transformedBitmap != null && !transformAttachment.hasAlpha()) {
          contentValues.put(BITMAP_KEY, transformedBitmap.bitmap);
        }
      }
    }
  }

  @Override
  protected boolean keepResult(ExtendedContentValues result) {
    // Rows are kept only if the base rule passes and an opaque bitmap was stored.
    return super.keepResult(result) && result.get(BITMAP_KEY) != null;
  }

  public Bitmap getBitmap(int position) {
    // Returns null for a position outside the results.
    if (!isPositionValid(position)) {
      return null;
    }
    ExtendedContentValues cv = getContentValues(position);
    return (Bitmap) cv.get(BITMAP_KEY);
  }
}
