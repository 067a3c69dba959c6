/*
 * Stores the posts of one application from a POST item group. Each inserted item is parsed as a
 * PostResult. A saved post is marked not deletable instead of being written to the database; any
 * other post is inserted with a computed featured flag. Either way, the raw post bytes go to the
 * blob store. Deletes remove the database row unless the post is saved, and always remove the
 * blob. processDone marks the app as having new posts when the group had at least one insert.
 */
package com.google.apps.dots.android.app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.SavedPostCache;
import com.google.apps.dots.android.app.http.SyncResponseData;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.ContentOperations;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.NoSpaceLeftException;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PostItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(PostItemGroupNode.class);

  private final BlobStore blobStore;
  private final String appId;
  private final SyncManager.AppSyncStateUpdate syncStateUpdate;
  private final ContentOperations operations;
  private final Uri dirUri;
  private final SavedPostCache savedPostCache;
  private final int minimumFeaturedImageSize;

  public PostItemGroupNode(Context context,
      BlobStore blobStore, String appId, SyncManager.AppSyncStateUpdate syncStateUpdate,
      SyncResponseData responseData, ContentOperations operations,
      SavedPostCache savedPostCache) {
    super(context, responseData);
    this.blobStore = blobStore;
    this.appId = appId;
    this.syncStateUpdate = syncStateUpdate;
    this.operations = operations;
    dirUri = DatabaseConstants.Posts.CONTENT_URI;
    this.savedPostCache = savedPostCache;
    // Read once when the node is built and reused for every post in evaluateForCategoryFeatured.
    minimumFeaturedImageSize = DotsDepend.getInstance(AndroidUtil.class)
      .getMinimumFeaturedImageSize();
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
  protected void processInsert(String itemId, InputStream itemStream) throws SyncException {
    SyncProtoData<DotsShared.PostResult> data;
    try {
       // readSingle yields both the parsed proto and the raw bytes, which are stored later as the
       // blob.
       data = SyncProtoData.readSingle(itemStream, DotsShared.PostResult.newBuilder());
    } catch (IOException e) {
      // An unreadable item stops processing by throwing SyncException.
      throw new SyncException("Failed to parse post result");
    }
    DotsShared.PostResult postResult = data.proto;
    DotsShared.Post post = postResult.getPost();
    String postId = post.getPostId();
    // A post without an id is only logged; no row is written and no blob is stored for it.
    if (Strings.isNullOrEmpty(postId)) {
      LOGD.w("Received a post with a missing postId in appId: %s", appId);
    } else {
      // For a saved post the database row is not rewritten, but its blob below is still replaced.
      if (savedPostCache.isPostSaved(postId)) {
        savedPostCache.markPostNotDeletable(postId);
      } else {
        ContentValues values = DatabaseConstants.Posts.toContentValues(postResult);
        boolean isFeatured = evaluateForCategoryFeatured(post);
        values.put(Columns.FEATURED_COLUMN.name, isFeatured? 1 : 0);
        operations.insert(dirUri, values);
      }
      try {
        // The blob key uses the app id and post id carried in the post itself.
        blobStore.store(post.getAppId(), post.getPostId(), BlobStore.BlobType.POST_RESULT, null,
            data.data);
      } catch (NoSpaceLeftException nsle) {
        // If the post blob can't be saved, fail the sync.
        throw new SyncException(nsle);
      } catch (IOException e) {
        // Any other storage error surfaces as a ParsingSyncException.
        throw new ParsingSyncException("Failed to save post result");
      }
    }
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    for (String postId : deletes) {
      // Each row URI is the posts directory URI with the post id appended.
      Uri uri = Uri.withAppendedPath(dirUri, postId);
      if (!savedPostCache.isPostSaved(postId)) {
        operations.delete(uri, null, null);
      }
      // The blob is removed even for saved posts whose row is kept.
      blobStore.delete(appId, postId, BlobStore.BlobType.POST_RESULT);
    }
  }

  @Override
  protected void processDone() {
    // Only inserts count; a group that holds only deletes leaves the new-posts flag untouched.
    if (responseData.getCurrentInsertCount() > 0) {
      syncStateUpdate.setHasNewPosts(true);
    }
  }

  /**
   * Returns true only for posts outside the VIDEOS and SOCIAL sections whose primary image has an
   * attachment id and whose width and height both reach the minimum. With a minimum of 300, for
   * example, a 400x300 image passes because the equal height is allowed, but 400x250 fails on
   * height.
   */
  private boolean evaluateForCategoryFeatured(DotsShared.Post post) {
    DotsShared.PostSummary postSummary = post.getSummary();
    if (postSummary.getSectionType() == DotsShared.Section.SectionType.VIDEOS ||
        postSummary.getSectionType() == DotsShared.Section.SectionType.SOCIAL
        || !postSummary.hasPrimaryImage()) {
      return false;
    }
    DotsShared.Item.Value.Image image = postSummary.getPrimaryImage();
    if (!image.hasAttachmentId() ||
        image.getWidth() < minimumFeaturedImageSize ||
        image.getHeight() < minimumFeaturedImageSize) {
      return false;
    }
    return true;
  }
}
