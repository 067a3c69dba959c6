/*
 * Handles the POST item group of a sync response. Each inserted item is parsed as a PostResult and
 * written to the posts table with a computed featured flag, and its raw bytes go to the blob store
 * for offline reading. Each deleted id removes the post's row and blob. Posts the user has saved
 * are handled through SavedPostCache: inserts become upserts marked not deletable, and deletes
 * only mark the row deletable. When the group is done, any inserts flag the app's sync state as
 * having new posts.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.NoSpaceLeftException;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PostItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(PostItemGroupNode.class);

  private final String appId;
  private final ContentOperations operations;
  private final SavedPostCache savedPostCache;
  private final SyncManager.AppSyncStateUpdate syncStateUpdate;
  /**
   * Read once at construction. A post's primary image must reach this size in both width and
   * height for the post to be featured.
   */
  private final int minimumFeaturedImageSize;

  private final Uri dirUri;

  public PostItemGroupNode(
      Context context,
      String appId,
      SyncManager.AppSyncStateUpdate syncStateUpdate,
      SyncResponseData responseData,
      ContentOperations operations) {
    super(context, responseData);
    this.appId = appId;
    this.syncStateUpdate = syncStateUpdate;
    this.operations = operations;
    this.dirUri = DatabaseConstants.Posts.contentUri();
    this.savedPostCache = DotsDepend.savedPostCache();
    this.minimumFeaturedImageSize = DotsDepend.util().getMinimumFeaturedImageSize();
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.POST;
  }

  @Override
  protected void processInsert(String id, InputStream itemgroupData) throws SyncException {
    SyncProtoData<DotsShared.PostResult> postResultData;
    try {
      // The parsed proto and its raw bytes are kept together; the bytes are what the blob store
      // saves below.
      postResultData = SyncProtoData.readSingle(itemgroupData,
          DotsShared.PostResult.newBuilder());
    } catch (IOException e) {
      // Always fine to refetch
      throw new SyncException("Failed to parse post result");
    }
    DotsShared.PostResult postResult = postResultData.proto;
    DotsShared.Post post = postResult.getPost();
    String postId = post.getPostId();
    // A post without an id is logged and skipped. No row or blob is written and no exception is
    // thrown, so the rest of the group carries on.
    if (Strings.isNullOrEmpty(postId)) {
      LOGD.w("Received a post with a missing postId in appId: %s", appId);
    } else {
      ContentValues values = DatabaseConstants.Posts.toContentValues(postResult);
      // Determine if this post is featured according to category-specific criteria
      boolean isFeatured = evaluateForCategoryFeatured(post);
      values.put(Columns.FEATURED_COLUMN.name, isFeatured ? 1 : 0);

      // A saved post may already have a row, so it is upserted and marked not deletable; any other
      // post is a plain insert.
      if (savedPostCache.isPostSaved(postId)) {
        savedPostCache.markSavedPostNotDeletable(values);
        operations.upsert(dirUri, values);
      } else {
        operations.insert(dirUri, values);
      }
      // The row is written before the blob. If storing the blob fails, the exception is thrown
      // after the row has already been queued.
      try {
        // Store the post result in a blobstore for offline access.
        DotsDepend.blobStore().store(post.getAppId(), post.getPostId(),
            BlobStore.BlobType.POST_RESULT, null, postResultData.data);
      } catch (NoSpaceLeftException nsle) {
        // Fine to retry after the user has freed up space.
        throw new SyncException(nsle);
      } catch (IOException e) {
        // Always safe to refetch from the server.
        throw new ParsingSyncException("Failed to save post result");
      }
    }

  }

  @Override
  protected void processDeletes(List<String> ids) {
    for (String postId : ids) {
      // The row URI is the posts directory URI with the post id appended.
      Uri postUri = Uri.withAppendedPath(dirUri, postId);
      if (savedPostCache.isPostSaved(postId)) {
        // Mark saved posts as deletable.
        savedPostCache.markSavedPostDeletable(postUri, operations);
      } else {
        operations.delete(postUri, null, null);
      }
      // The blob is removed whether or not the row was kept as a saved post.
      DotsDepend.blobStore().delete(appId, postId, BlobStore.BlobType.POST_RESULT);
    }
  }

  @Override
  protected void processDone() {
    // This only ever sets the flag to true; a group with deletes and no inserts leaves it
    // unchanged.
    if (responseData.getCurrentInsertCount() > 0) {
      syncStateUpdate.setHasNewPosts(true);
    }
  }

  /**
   * The checks run in order and the first one that fails decides: section type, a primary image,
   * its attachment id, then size. Example: with a minimum of 400, an 800x300 image passes the
   * first three checks and fails on height.
   */
  private boolean evaluateForCategoryFeatured(DotsShared.Post post) {
    DotsShared.PostSummary postSummary = post.getSummary();

    // Video and social posts cannot be featured.
    if (postSummary.getSectionType() == DotsShared.Section.SectionType.VIDEOS
        || postSummary.getSectionType() == DotsShared.Section.SectionType.SOCIAL) {
      return false;
    }

    // If there are no images, or the images have no attachments
    // then it cannot be featured
    if (!postSummary.hasPrimaryImage()) {
      return false;
    }
    DotsShared.Item.Value.Image primaryImage = postSummary.getPrimaryImage();
    if (!primaryImage.hasAttachmentId()) {
      return false;
    }

    // Only support framework to display larger scrollable "featured" images that we think
    // will maintain reasonable image quality when scaled
    return primaryImage.getWidth() >= minimumFeaturedImageSize
        && primaryImage.getHeight() >= minimumFeaturedImageSize;
  }

}
