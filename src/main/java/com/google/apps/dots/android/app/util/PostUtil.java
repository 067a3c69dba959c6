package com.google.apps.dots.android.app.util;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.content.PostResultCache;
import com.google.apps.dots.android.app.content.PostSummaryCache;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.BlobStore.BlobType;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DatabaseConstants.Posts;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Utilities for general Post and PostResult work.
 */
public class PostUtil {

  private static final Logd LOGD = Logd.get(PostUtil.class);

  /** Gets the information of a post that is being used as a replica */
  public static AltFormat getReplicaAltFormat(String appId, String postId) {
    // A missing post gives a null Post, which yields null below.
    Post post = getPostById(appId, postId);
    return getReplicaAltFormat(post);
  }

  /**
   * Gets the appropriate alt format to use if showing this post as a replica
   * @param post
   * @return altFormat                  or {@code null} if not specified
   */
  public static AltFormat getReplicaAltFormat(Post post) {
    AltFormat altFormat = null;

    if (post != null) {
      // Only the first value of the "altFormat" item is considered, and only when it is a POST in
      // REPLICA format.
      Item altFormats = ItemUtil.getItem(post, "altFormat");
      if ((altFormats != null) && (altFormats.getValueCount() > 0)) {
        AltFormat altFormatItem = altFormats.getValue(0).getAltFormat();
        if ((altFormatItem != null) && (altFormatItem.getType() == Type.POST)
            && altFormatItem.getFormat() == PostFormat.REPLICA) {
          altFormat = altFormatItem;
        }
      }
    }

    return altFormat;
  }

  /**
   * Retrieves a list of post and section IDs associated with alt formats. The list is constructed
   * as AltFormat protocol buffers since they need to contain the objectId and type to distinguish
   * between posts and sections.
   *
   * @param post - the post to find the alt versions of
   * @return The list of ids and section ids pointing to the alt formats.
   */
  public static List<AltFormat> getAltFormats(Post post) {
    List<AltFormat> altFormats = Lists.newArrayList();

    Item altFormatsItem = ItemUtil.getItem(post, "altFormat");
    // Keep only the first alt format for each object id.
    if ((altFormatsItem != null) && ItemUtil.getItemType(altFormatsItem) == Item.Type.ALT_FORMAT) {
      Set<String> targetIds = Sets.newHashSet();
      for (Item.Value val : altFormatsItem.getValueList()) {
        AltFormat altFormatItem = val.getAltFormat();
        if (altFormatItem.hasType() && altFormatItem.hasFormat()
            && (altFormatItem.getType() == Type.POST || altFormatItem.getType() == Type.SECTION)) {
          // A repeated object id is dropped even if its format differs from the first one kept.
          if (!targetIds.contains(altFormatItem.getObjectId())) {
            targetIds.add(altFormatItem.getObjectId());
            altFormats.add(altFormatItem);
          }
        }
      }
    }
    return altFormats;
  }

  /**
   * Takes in an altFormat type and an app ID, and starts the appropriate activity associated with
   * the alt format.
   *
   * @param activity - used for navigation
   * @param altFormat - the alt format that will be used
   * @param appId - may or may not be the same appId as in altFormat.getObjectId()
   */
  public static void showAltFormat(DotsActivity activity, AltFormat altFormat, String appId) {
    Navigator navigator = DotsDepend.getInstance(Navigator.class);

    if (altFormat.getType() == Type.POST) {
      PostSummary postSummary = PostSummaryCache.getSingleton().get(altFormat.getObjectId(), appId);
      // If the post summary is not cached, nothing is shown.
      if (postSummary != null) {
        float pageFraction = 0.0f;
        if (altFormat.getFormat() == PostFormat.REPLICA) {
          // Middle of the half of the post selected by the alt format's index.
          pageFraction = (altFormat.getIndex() + 0.5f) / 2.0f;
        }
        navigator.showPost(activity, postSummary.getAppId(), postSummary.getSectionId(),
            postSummary.getPostId(), PageLocation.fromFraction(pageFraction), false, true, null);
      }
    } else if (altFormat.getType() == Type.SECTION) {
      // Sections open under the passed appId, not one taken from the alt format.
      navigator.showSection(activity, appId, altFormat.getObjectId());
    }
  }

  /** Retrieves a {@link Post} from a post id if available. */
  public static Post getPostById(String appId, String postId) {
    // Returns null when the blob is absent or lacks a post.
    PostResult postResult =
        (PostResult) DotsDepend.getInstance(BlobStore.class).read(appId, postId, BlobType.POST_RESULT,
            PostResult.newBuilder());

    return postResult != null && postResult.hasPost() ? postResult.getPost() : null;
  }

  /**
   * @param postId post id to get the image from
   * @param itemId the id of the image item
   */
  public static Image getPostImage(String appId, String postId, String itemId) {
    Post post = getPostById(appId, postId);
    List<Image> postImages = getPostImages(post, itemId);
    // Returns the first image; the list from getPostImages is either null or non-empty.
    return postImages != null ? postImages.get(0) : null;
  }

  /**
   * @param post post to get the images from
   * @param itemId id of the image item
   */
  public static List<Image> getPostImages(Post post, String itemId) {
    if (post != null) {
      Item imgItem = ItemUtil.getItem(post, itemId);
      // Null, not an empty list, signals a missing post or item or an item with no values.
      if (imgItem != null && imgItem.getValueCount() > 0) {
        List<Image> postImages = Lists.newArrayList();
        for (Item.Value value : imgItem.getValueList()) {
          postImages.add(value.getImage());
        }
        return postImages;
      }
    }
    return null;
  }

  /** @return List of postIds ordered by the section's sort order. */
  public static List<String> getOrderedPostsInSection(Context context, Section section) {
    String[] projection = {Columns.POST_ID_COLUMN.name};
    Uri uri = DatabaseConstants.Posts.getUriForSection(section);
    // The order of the result comes only from the query's sort order for this section.
    SelectionBuilder selectionBuilder = DatabaseConstants.Posts.getSelectionForSection(section, false);

    String selection = selectionBuilder.getSelection();
    String[] selectionArgs = selectionBuilder.getSelectionArgs();
    String sortOrder = DatabaseConstants.Posts.getSortOrderForSection(section);

    ContentQuery postIdCursor = new ContentQuery(uri, projection, selection, selectionArgs, sortOrder);
    Cursor c = postIdCursor.query(context.getContentResolver());
    List<String> postIds = Lists.newArrayListWithCapacity(c.getCount());
    int postIdIndex = c.getColumnIndex(Columns.POST_ID_COLUMN.name);
    while (c.moveToNext()) {
      postIds.add(c.getString(postIdIndex));
    }
    c.close();
    return postIds;
  }

  /**
   * Get the {@link Application} of a post. optdAppId may be null or empty; if no design is cached
   * for it, the application is read from the PostResult of postId.
   */
  public static Application getAppForPost(String optdAppId, String postId) {
    // A cached design for optdAppId wins; otherwise the application comes from the cached
    // PostResult's preview context, or null.
    ApplicationDesign appDesign =
        Strings.isNullOrEmpty(optdAppId) ? null : ApplicationDesignCache.getSingleton().get(
            optdAppId);
    Application application = null;
    if (appDesign == null) {
      // Try to read from PostResult
      PostResult postResult = PostResultCache.getSingleton().get(postId, optdAppId);
      if (postResult != null) {
        application = postResult.getPreviewContext().getApplication();
      }
    } else {
      application = appDesign.getApplication();
    }
    return application;
  }

  /**
   * Get the {@link Section} of a post. The section is either the optdSectionId or is the section
   * identified in the PostResult
   */
  public static Section getSectionForPost(String appId, String optdSectionId, String postId) {
    Section section = null;
    // The section cache is used only when both ids are present; otherwise the PostResult's preview
    // context is used.
    if (!Strings.isNullOrEmpty(appId) && !Strings.isNullOrEmpty(optdSectionId)) {
      section = ApplicationDesignCache.getSingleton().getSection(appId, optdSectionId);
    }
    if (section == null) {
      // Try to read from PostResult
      PostResult postResult = PostResultCache.getSingleton().get(postId, appId);
      if (postResult != null) {
        section = postResult.getPreviewContext().getSection();
      }
    }
    return section;
  }

  /** Saves the read state of a post. */
  public static void savePostReadState(Context context, final String postId,
      final boolean isPostRead, boolean async) {
    savePostReadState(context, ImmutableList.of(postId), isPostRead, async);
  }

  /** Saves the read state of a set of posts. */
  public static void savePostReadState(Context context, Collection<String> postIds,
      final boolean isPostRead, boolean async) {
    // The update may run asynchronously, so work on a copy of the postIds collection.
    Context appContext = context.getApplicationContext();
    final List<String> postIdsCopy = Lists.newArrayList(postIds);

    // When async, runs on the DATABASE_WRITE queue; otherwise runs inline on the calling thread.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        ContentValues values = new ContentValues();
        // Read state is stored as 1 or 0.
        values.put(Columns.IS_READ_COLUMN.name, (isPostRead ? 1 : 0));
        // Matches every post id in the copy in a single update.
        SelectionBuilder sb = new SelectionBuilder().whereIn(Columns.POST_ID_COLUMN, postIdsCopy);
        int count =
            appContext.getContentResolver().update(Posts.CONTENT_URI, values, sb.getSelection(),
                sb.getSelectionArgs());
        LOGD.i("Marked %d post as %s", count, isPostRead ? "read" : "unread");
      }
    };
    if (async) {
      QueueTask.make(Queue.DATABASE_WRITE, r).execute();
    } else {
      r.run();
    }
  }

  public static void markAllPostsAsRead(Context context, String appId, boolean async) {
    convertPostStates(context, appId, async, true);
  }

  public static void markAllPostsAsUnread(Context context, String appId, boolean async) {
    convertPostStates(context, appId, async, false);
  }

  private static void convertPostStates(Context context, final String appId, boolean async,
      final boolean isPostRead) {
    // An empty appId is rejected before any write is scheduled.
    checkArgument(!Strings.isNullOrEmpty(appId));
    // The application context is captured so a queued task does not keep the caller's context.
    Context appContext = context.getApplicationContext();

    Runnable r = new Runnable() {
      @Override
      public void run() {
        int count;

        ContentValues values = new ContentValues();
        values.put(Columns.IS_READ_COLUMN.name, (isPostRead ? 1 : 0));
        // Updates every post row whose app id matches, in one statement.
        SelectionBuilder sb = new SelectionBuilder().whereEquals(Columns.APP_ID_COLUMN, appId);

        count =
            appContext.getContentResolver().update(Posts.CONTENT_URI, values, sb.getSelection(),
                sb.getSelectionArgs());

        LOGD.i("Changed state for %d post", count);
      }
    };
    if (async) {
      QueueTask.make(Queue.DATABASE_WRITE, r).execute();
    } else {
      r.run();
    }
  }

  /** @return The position of the post at the last page shown */
  public static float getPageFractionForPost(Context context, String postId) {
    checkNotNull(context);
    checkArgument(!Strings.isNullOrEmpty(postId));

    String[] projection = {Columns.POST_PAGE_FRACTION.name};
    String selection = Columns.POST_ID_COLUMN.name + "=?";
    String[] selectionArgs = {postId};
    Context appContext = context.getApplicationContext();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(Posts.CONTENT_URI, projection, selection, selectionArgs, null);

    try {
      // Returns 0 when no row exists for the post, the same as a post stored at its start.
      if (cursor.moveToFirst()) {
        // Column 0 is the only column in the projection.
        return cursor.getFloat(0);
      } else {
        return 0f;
      }
    } finally {
      cursor.close();
    }
  }

  /**
   * Writes the saved position for one post; a post with no row is left unchanged and nothing is
   * reported.
   */
  public static void setPageFractionForPost(Context context, final String postId,
      final float pageFraction, boolean async) {
    checkNotNull(context);
    checkArgument(!Strings.isNullOrEmpty(postId));

    Context appContext = context.getApplicationContext();

    Runnable r = new Runnable() {
      @Override
      public void run() {
        ContentValues values = new ContentValues();
        values.put(Columns.POST_PAGE_FRACTION.name, pageFraction);

        SelectionBuilder sb =
            new SelectionBuilder().whereEquals(Columns.POST_ID_COLUMN, postId);
        ContentResolver resolver = appContext.getContentResolver();
        resolver.update(Posts.CONTENT_URI, values, sb.getSelection(), sb.getSelectionArgs());
      }
    };
    if (async) {
      QueueTask.make(Queue.DATABASE_WRITE, r).execute();
    } else {
      r.run();
    }
  }

}
