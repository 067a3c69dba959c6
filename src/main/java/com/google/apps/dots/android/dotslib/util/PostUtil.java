package com.google.apps.dots.android.dotslib.util;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.POST_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.POST_PAGE_FRACTION;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.provider.BlobStore.BlobType;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.Posts;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;

/**
 * Helper methods for getting post data.
 */
public class PostUtil {

  /**
   * Gets replica alt format
   */
  public static AltFormat getReplicaAltFormat(String appId, String postId) {
    // Reads the post from the blob store. A missing post gives null.
    Post post = PostUtil.getPostById(appId, postId);
    return getReplicaAltFormat(post);
  }

  /**
   * Uses only the first value of the "altFormat" item. The result is non-null only when it targets
   * a post in replica format.
   */
  public static AltFormat getReplicaAltFormat(Post post) {
    AltFormat altFormat = null;
    if (post != null) {
      Item item = ItemUtil.getItem(post, "altFormat");
      if (item != null && item.getValueCount() > 0) {
        altFormat = item.getValue(0).getAltFormat();
        if (altFormat == null || altFormat.getType() != Type.POST
            || altFormat.getFormat() != PostFormat.REPLICA) {
          altFormat = null;
        }
      }
    }
    return altFormat;
  }

  /**
   * altFormat must be non-null. A post target opens at a computed fraction, and a section target
   * opens that section within appId. Any other type does nothing, as does a post missing from the
   * summary cache.
   */
  public static void showAltFormat(DotsActivity context, AltFormat altFormat, String appId) {
    Navigator navigator = DotsDepend.navigator();

    if (altFormat.getType() == Type.POST) {
      PostSummary postSummary = DotsDepend.postSummaryCache().get(altFormat.getObjectId(), appId);
      if (postSummary != null) {
        float pageFraction = 0;
        if (altFormat.getFormat() == PostFormat.REPLICA) {
          // Middle of the indexed page, out of two pages.
          pageFraction = (altFormat.getIndex() + 0.5f) / 2;
        }
        navigator.showPost(context, postSummary.getAppId(), postSummary.getSectionId(),
            postSummary.getPostId(), PageLocation.fromFraction(pageFraction), false, true, null);
      }
    } else if (altFormat.getType() == Type.SECTION) {
      navigator.showSection(context, appId, altFormat.getObjectId());
    }
  }

  /**
   * Returns null when the blob is absent or has no post.
   */
  public static Post getPostById(String appId, String postId) {
    PostResult postResult =
        (PostResult) DotsDepend.blobStore().read(appId, postId, BlobType.POST_RESULT,
            PostResult.newBuilder());
    return postResult != null && postResult.hasPost() ? postResult.getPost() : null;
  }

  /**
   * Gets the first image given the appId, postId, and fieldId.
   * 
   * Use when only one image is expected.
   */
  public static Image getPostImage(String appId, String postId, String fieldId) {
    Post post = getPostById(appId, postId);
    List<Image> image = getPostImages(post, fieldId);
    // getPostImages returns either null or a non-empty list, so get(0) is in range.
    return image != null ? image.get(0) : null;
  }

  /**
   * Gets a list of images for the given post and fieldId.
   * 
   * Use when you need all the images, not just the first.
   */
  public static List<Image> getPostImages(Post post, String fieldId) {
    if (post != null) {
      Item item = ItemUtil.getItem(post, fieldId);
      if (item != null && item.getValueCount() > 0) {
        List<Image> imageList = Lists.newArrayList();
        // Adds value.getImage() for every value in the item, one entry per value.
        for (Value value : item.getValueList()) {
          imageList.add(value.getImage());
        }
        return imageList;
      }
    }

    return null;
  }

  /**
   * Queries the post IDs of the given section, in the section's sort order.
   */
  public static List<String> getOrderedPostsInSection(Context appContext, Section section) {
    String[] projection = { Columns.POST_ID_COLUMN.name };
    Uri contentUri = DatabaseConstants.Posts.getUriForSection(section);
    SelectionBuilder selectionBuilder = DatabaseConstants.Posts.getSelectionForSection(section, false);
    String sortOrder = DatabaseConstants.Posts.getSortOrderForSection(section);
    ContentQuery postPoolQuery =
        new ContentQuery(contentUri, projection, selectionBuilder.getSelection(),
            selectionBuilder.getSelectionArgs(), sortOrder);
    Cursor postPoolCursor = postPoolQuery.query(appContext.getContentResolver());
    // The list is presized to the row count. Rows are read in the query's sort order.
    List<String> orderedPosts = Lists.newArrayListWithCapacity(postPoolCursor.getCount());
    int postIdColumn = postPoolCursor.getColumnIndex(Columns.POST_ID_COLUMN.name);
    while (postPoolCursor.moveToNext()) {
      orderedPosts.add(postPoolCursor.getString(postIdColumn));
    }
    postPoolCursor.close();
    return orderedPosts;
  }

  /**
   * Returns the Application associated with the given postId, or null if none could be found. An
   * "optAppId" parameter is also required because it may be possible to find the Application
   * otherwise.
   */
  public static Application getAppForPost(String optAppId, String postId) {
    // Prefers the cached app design. Otherwise falls back to the PostResult's preview context,
    // looked up with optAppId as given, even if it is null or empty.
    ApplicationDesign appDesign =
        Strings.isNullOrEmpty(optAppId) ? null : DotsDepend.appDesignCache().get(optAppId);
    if (appDesign == null) {
      // We should have a PostResult blob available if we're viewing a post. Use it to get an
      // Application object.
      PostResult postResult = DotsDepend.postResultCache().get(postId, optAppId);
      return postResult == null ? null : postResult.getPreviewContext().getApplication();
    } else {
      return appDesign.getApplication();
    }
  }

  /**
   * Returns the Section associated with the given postId, or null if none could be found. Optional
   * "appId" and "sectionId" parameters are also required because it may be possible to find the
   * Section otherwise.
   */
  public static Section getSectionForPost(String optAppId, String optSectionId, String postId) {
    Section section = null;
    // The design cache lookup needs both ids. If either is missing, or the cache has no section,
    // the lookup falls back to the PostResult.
    if (!Strings.isNullOrEmpty(optAppId) && !Strings.isNullOrEmpty(optSectionId)) {
      section = DotsDepend.appDesignCache().getSection(optAppId, optSectionId);
    }
    if (section == null) {
      // We should have a PostResult blob available if we're viewing a post. Use it to get the
      // Section object.
      PostResult postResult = DotsDepend.postResultCache().get(postId, optAppId);
      section = postResult == null ? null : postResult.getPreviewContext().getSection();
    }
    return section;
  }

  /**
   * Returns the given post's pageFraction. Should be called off the main thread.
   */
  public static float getPageFractionForPost(Context context, String postId) {
    Preconditions.checkNotNull(context);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(postId));

    // postId is bound as a selection argument rather than concatenated into the SQL.
    String selection = POST_ID_COLUMN.name + "=?";
    final Cursor cursor =
        context.getApplicationContext().getContentResolver().query(Posts.contentUri(),
            new String[] { POST_PAGE_FRACTION.name }, selection, new String[] { postId }, null);
    try {
      // Only the first matching row is read. No row gives 0.
      return cursor.moveToFirst() ? cursor.getFloat(0) : 0;
    } finally {
      // Closes the cursor even if reading it throws.
      cursor.close();
    }
  }

  /**
   * Sets the given post's page fraction. Will execute asynchronously if executeAsync is true,
   * otherwise will block until page fraction has been set. Should be executed off the main thread.
   */
  public static void setPageFractionForPost(Context context, final String postId,
      final float pageFraction, boolean executeAsync) {
    Preconditions.checkNotNull(context);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(postId));

    // The application context keeps the queued task from retaining the caller's Context.
    final Context appContext = context.getApplicationContext();
    Runnable task = new Runnable() {
      @Override
      public void run() {
        ContentValues cv = new ContentValues();
        cv.put(POST_PAGE_FRACTION.name, pageFraction);
        SelectionBuilder selection = new SelectionBuilder().whereEquals(POST_ID_COLUMN, postId);
        appContext.getContentResolver().update(Posts.contentUri(), cv, selection.getSelection(),
            selection.getSelectionArgs());
      }
    };
    if (executeAsync) {
      // The write runs on the DATABASE_WRITE queue, and this call returns before the update
      // happens.
      QueueTask.make(Queue.DATABASE_WRITE, task).execute();
    } else {
      // Runs on the calling thread and blocks until the update completes.
      task.run();
    }
  }
}
