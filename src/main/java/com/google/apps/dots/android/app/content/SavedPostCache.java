/*
 * Tracks which posts are saved for later, keyed by post ID, as ContentValues holding a saved flag,
 * a save time and a deletable flag, backed by columns of the posts table. savePost and unsavePost
 * write these values through the inherited saveValue. When a value is written, writeValueToDb
 * stores a copy of a saved post's PostResult, with a preview context, under the synthetic
 * saved-post edition, and deletes that copy when the post is unsaved. Posts arriving from sync
 * enter through addSavedPostFromSavedPostSync, and getSavedPostsToSync turns pending entries into
 * SavedPost protos. Static helpers build the synthetic app, section and design that present saved
 * posts as an edition of their own.
 */
package com.google.apps.dots.android.app.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.BaseSyncableContent.SyncableEntry;
import com.google.apps.dots.android.app.provider.BlobStore;
import com.google.apps.dots.android.app.provider.BlobStore.BlobType;
import com.google.apps.dots.android.app.provider.ContentOperations;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.apps.dots.android.app.util.ClientTimeUtil;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.shared.SharedClientTimeUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.SavedPost;
import com.google.protos.dots.DotsShared.Section;

import java.io.IOException;
import java.util.List;

/**
 * A BaseSyncableContentCache that provides support to mark posts as saved for later, as well
 * as sync details with the server.
 */
public class SavedPostCache extends BaseSyncableContentCache {

  /**
   * Fixed app ID of the synthetic edition; PostResultCache and PostSummaryCache switch to the
   * saved blob type when a key carries it.
   */
  public static final String SAVED_POST_EDITION_APP_ID = "SavedPostEditionApp";

  public static final String SAVED_POST_EDITION_SECTION_ID = "SavedPostEditionSection";

  public static final String SAVED_POST_EDITION_APP_FAMILY_ID = "SavedPostEditionAppFamily";

  private final Logd LOGD = Logd.get(SavedPostCache.class);
  /**
   * These three are built on first request and reused; the Context given to later calls is not
   * used.
   */
  private static DotsShared.Application savedPostApp;
  private static Section savedPostSection;
  private static ApplicationDesign savedPostAppDesign;

  public static boolean isSavedPostAppFamily(String appFamilyId) {
    return SAVED_POST_EDITION_APP_FAMILY_ID.equals(appFamilyId);
  }

  public static boolean isSavedPostEdition(String appId) {
    return SAVED_POST_EDITION_APP_ID.equals(appId);
  }

  public static boolean isSavedPostSection(String sectionId) {
    return SAVED_POST_EDITION_SECTION_ID.equals(sectionId);
  }

  public static Section getSavedPostEditionSection(Context context) {
    if (savedPostSection == null) {
      savedPostSection = Section.newBuilder()
        .setAppId(SAVED_POST_EDITION_APP_ID)
        .setSectionId(SAVED_POST_EDITION_SECTION_ID)
        .setName(context.getString(R.string.save_for_later_name))

        // initialize display options.
        .setDisplayOptions(Section.DisplayOptions.newBuilder()

          // default: use tabloid display style.
          .setDisplayStyle(Section.DisplayOptions.DisplayStyle.TABLOID)

          // list display style for phones.
          .setPhoneDisplayStyle(Section.DisplayOptions.DisplayStyle.LIST)

          // hide all header fields.
          .setHeaderTemplate(DisplayTemplate.newBuilder()
            .setMainTemplate(DisplayTemplate.Template.newBuilder()
              .setTemplateType(DisplayTemplate.TemplateType.NONE)))).build();

    }
    return savedPostSection;
  }

  public static Application getSavedPostEditionApp(Context context) {
    if (savedPostApp == null) {
      Application app = Application.newBuilder()
          .setAppId(SavedPostCache.SAVED_POST_EDITION_APP_ID)
          .setAppFamilyId(SavedPostCache.SAVED_POST_EDITION_APP_FAMILY_ID)
          .setName(context.getString(R.string.save_for_later_name))
          .addOrderedSectionId(SavedPostCache.SAVED_POST_EDITION_SECTION_ID)
          .build();
      savedPostApp = app;
    }
    return savedPostApp;
  }

  public static ApplicationDesign getSavedPostEditionAppDesign(Context context) {
    if (savedPostAppDesign == null) {
        // Composed from the other two getters, so the design holds the same cached app and section
        // instances.
        savedPostAppDesign =
          ApplicationDesign.newBuilder()
              .setApplication(getSavedPostEditionApp(context))
              .addSection(getSavedPostEditionSection(context))
              .build();
    }
    return savedPostAppDesign;
  }

  private final BlobStore blobStore;

  public SavedPostCache(Context context, BlobStore blobStore) {
    // Gives the base class the posts table URI, the post ID key column, the dirty column and the
    // three value columns this cache reads and writes.
    super(context, DatabaseConstants.Posts.CONTENT_URI, Columns.POST_ID_COLUMN.name,
        Columns.SAVED_POST_DIRTY_COLUMN.name, Columns.IS_SAVED_FOR_LATER_COLUMN.name,
        Columns.SAVED_FOR_LATER_TIME_COLUMN.name, Columns.SAVED_POST_DELETABLE_COLUMN.name);
    this.blobStore = blobStore;
  }

  /**
   * Reloads saved post ids from the db.
   */
  public void reload(boolean runAsync) {
    populateCache(runAsync);
  }

  public boolean isPostSaved(final String postId) {
    // A post with no cached entry counts as not saved.
    ContentValues value = getValue(postId);
    return value == null ? false
        : value.getAsBoolean(Columns.IS_SAVED_FOR_LATER_COLUMN.name);
  }

  public void unsavePost(String postId, boolean syncToServer) {
    LOGD.i("unsavePost: %s, syncToServer: %b", postId, syncToServer);
    // The current time is recorded for unsaves too, because getSavedPostsToSync sends that column
    // as the saved time of every entry.
    saveValue(postId, createCachedContentValues(false, System.currentTimeMillis(), null),
        syncToServer);
  }

  public void savePost(String postId, boolean syncToServer) {
    LOGD.i("savePost: %s, syncToServer: %b", postId, syncToServer);
    saveValue(postId, createCachedContentValues(true, System.currentTimeMillis(), null),
        syncToServer);
  }

  /**
   * Only non-null arguments become columns, so a null leaves that column out; savePost and
   * unsavePost pass null for deletable and never set it.
   */
  private ContentValues createCachedContentValues(Boolean saved, Long timeSaved,
      Boolean deletable) {
    ContentValues cv = new ContentValues();
    if (saved != null) {
      cv.put(Columns.IS_SAVED_FOR_LATER_COLUMN.name, saved);
    }
    if (timeSaved != null) {
      cv.put(Columns.SAVED_FOR_LATER_TIME_COLUMN.name, timeSaved);
    }
    if (deletable != null) {
      cv.put(Columns.SAVED_POST_DELETABLE_COLUMN.name, deletable);
    }
    return cv;
  }

  @Override
  public void commitDirtyValues(boolean runAsync, boolean syncWhenDone) {
    super.commitDirtyValues(runAsync, syncWhenDone);
  }

  @Override
  protected void writeValueToDb(String key, ContentValues values, boolean sync) {
    // A null or false flag takes the unsave branch, which deletes the saved copy of the post.
    Boolean isSaved = values.getAsBoolean(Columns.IS_SAVED_FOR_LATER_COLUMN.name);
    if (isSaved != null && isSaved) {
      String appId;
      // Looking up under the saved edition ID reads the saved blob type; a copy there that already
      // has a preview context is left as it is.
      PostResult postResult =
          PostResultCache.getSingleton().get(key, SAVED_POST_EDITION_APP_ID);
      if (postResult != null && postResult.hasPreviewContext()) {
        LOGD.d("PostResult already has a preview context");
      } else {
        // Otherwise the owning app ID is taken from the post ID itself, so the post's original
        // PostResult and its app's design can be loaded.
        appId = ObjectId.tryFindIdOfType(key, Type.APPLICATION);
        if (appId == null) {
          LOGD.e("Failed to find appId for postId %s", key);
          // Each early return in this branch skips super.writeValueToDb, so the saved state does
          // not reach the database when the post content cannot be prepared.
          return;
        }
        postResult = PostResultCache.getSingleton().get(key, appId);
        if (postResult == null) {
          LOGD.e("Failed to find PostResult for postId %s", key);
          return;
        }
        ApplicationDesign appDesign = ApplicationDesignCache.getSingleton().get(appId);
        if (appDesign == null) {
          LOGD.e("Failed to find ApplicationDesign for post with appId = %s", appId);
          return;
        }

        // Construct and save a new PostPreviewContext
        Application app = appDesign.getApplication();
        Section sec =
            ApplicationDesignUtil.getSection(appDesign, postResult.getPost().getSectionId());
        Form form = ApplicationDesignUtil.getFormForSection(appDesign, sec.getSectionId());

        postResult = PostResult.newBuilder(postResult)
            .setPreviewContext(PostPreviewContext.newBuilder()
                .setAppFamilyId(app.getAppFamilyId())
                .setApplication(app)
                .setAppName(app.getName())
                .setSection(sec)
                .setSectionName(sec.getName())
                .setSectionHeaderTemplate(
                    sec.getDisplayOptions().getHeaderTemplate().toString())
                .setSectionForm(form))
            .build();

        try {
          // Stored under the saved edition ID and blob type, which is where the saved-edition
          // lookups in PostResultCache and PostSummaryCache read.
          blobStore.store(SAVED_POST_EDITION_APP_ID, key, BlobType.SAVED_POST_RESULT, postResult,
              null);
        } catch (IOException e) {
          LOGD.e("Failed to write new PostResult for post %s", key);
          return;
        }
      }
    } else {
      // Unsaving removes the saved copy before the row is written.
      blobStore.delete(SAVED_POST_EDITION_APP_ID, key, BlobType.SAVED_POST_RESULT);
    }
    // Reached only once the saved copy is in place or has been removed.
    super.writeValueToDb(key, values, sync);
  }

  @Override
  protected ContentValues convertFromCursorToContentValues(Cursor cursor) {
    // The flags are read as integers, and only 1 maps to true; 0 or any other value reads as
    // false.
    int isSavedColumnIndex = cursor.getColumnIndex(Columns.IS_SAVED_FOR_LATER_COLUMN.name);
    int savedForLaterTimeColumnIndex = cursor
        .getColumnIndex(Columns.SAVED_FOR_LATER_TIME_COLUMN.name);
    int deletableIndex = cursor.getColumnIndex(Columns.SAVED_POST_DELETABLE_COLUMN.name);
    ContentValues cv = new ContentValues();
    cv.put(Columns.IS_SAVED_FOR_LATER_COLUMN.name,
        cursor.getInt(isSavedColumnIndex) == 1 ? true : false);
    cv.put(Columns.SAVED_FOR_LATER_TIME_COLUMN.name,
        cursor.getLong(savedForLaterTimeColumnIndex));
    cv.put(Columns.SAVED_POST_DELETABLE_COLUMN.name,
        cursor.getInt(deletableIndex) == 1 ? true : false);
    return cv;
  }

  @Override
  protected Uri getUpdateUri(String key) {
    return DatabaseConstants.Posts.getUriForPost(key);
  }

  @Override
  protected SelectionBuilder getPopulateCacheSelection() {
    // Only rows whose saved flag is 1 match this selection.
    return new SelectionBuilder().whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "1");
  }

  /**
   * Inserts a saved post into the database. Only intended to be called from the SavedPostsSync.
   */
  public void addSavedPostFromSavedPostSync(PostResult postResult) {
    // Must run off the main thread because it queries and writes through the content resolver.
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    String postId = postResult.getPost().getPostId();
    // The post's updated time is converted to local time, given the current clock, and used as the
    // save time.
    long timeSaved = SharedClientTimeUtil.getLocalTime(postResult.getPost().getUpdated()
        .getWhen(), System.currentTimeMillis());
    String[] projection = new String[] { Columns.POST_ID_COLUMN.name };
    SelectionBuilder selectBuilder =
        new SelectionBuilder().whereEquals(Columns.POST_ID_COLUMN, postId);
    // Only the post ID column is fetched, because the query only checks whether a row exists.
    Cursor cursor =
        appContext.getContentResolver().query(DatabaseConstants.Posts.CONTENT_URI, projection,
            selectBuilder.getSelection(), selectBuilder.getSelectionArgs(), null);
    boolean exists;
    try {
      // moveToFirst is true only if a row matched; the cursor is closed either way.
      exists = cursor.moveToFirst();
    } finally {
      cursor.close();
    }
    if (exists) {
      LOGD.i("addSavedPostFromSavedPostSync EXISTS %s", postResult.getPost().getPostId());
      // An existing row only gets its saved flag and time, and its deletable flag is left as it
      // was; syncToServer is false because this change comes from the sync itself.
      saveValue(postId, createCachedContentValues(true, timeSaved, null),
          /* syncToServer */ false);
    } else {
      LOGD.i("addSavedPostFromSavedPostSync DOESN'T EXIST %s", postResult.getPost().getPostId());
      try {
        // A failed blob write is only logged; the row is still inserted and marked saved.
        blobStore.store(SAVED_POST_EDITION_APP_ID, postId, BlobType.SAVED_POST_RESULT,
            postResult, null);
      } catch (IOException e) {
        LOGD.e(e, "Failed to store post result!");
      }
      ContentValues values = DatabaseConstants.Posts.toContentValues(postResult);
      appContext.getContentResolver()
          .insert(DatabaseConstants.Posts.CONTENT_URI, values);
      // A post that enters only through sync is also marked deletable.
      saveValue(
          postId,
          createCachedContentValues(true, timeSaved, true), /* syncToServer */
          false);
    }
  }

  /**
   * Marks post deletable for saved posts, and deletes the posts that are not marked for saved
   * from a certain appId. Takes a ContentOperations param so deletes can be batched with
   * another task.
   */
  public void cleanUpForRemovedApp(String appId, ContentOperations operations) {
    // appId must be non-null, and the call must run off the main thread.
    Preconditions.checkNotNull(appId);
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    SelectionBuilder notSavedPostsBuilder =
        new SelectionBuilder()
            .whereEquals(Columns.APP_ID_COLUMN, appId)
            .whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "0");
    SelectionBuilder savedPostsBuilder =
        new SelectionBuilder()
            .whereEquals(Columns.APP_ID_COLUMN, appId)
            .whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "1");

    // Mark remaining saved posts deletable
    ContentValues cv = new ContentValues();
    cv.put(Columns.SAVED_POST_DELETABLE_COLUMN.name, "1");

    // Do updates in a batch.
    operations.delete(DatabaseConstants.Posts.CONTENT_URI,
        notSavedPostsBuilder.getSelection(), notSavedPostsBuilder.getSelectionArgs());
    operations.update(DatabaseConstants.Posts.CONTENT_URI, cv,
        savedPostsBuilder.getSelection(), savedPostsBuilder.getSelectionArgs());
  }

  /**
   * Removes saved posts marked as dirty and deletable in the database cache.
   */
  @Override
  public void removeDeletableDirtyEntities() {
    LOGD.i("removeDeletableDirtyEntities");
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    ContentResolver contentResolver = appContext.getContentResolver();
    // A row is removed only when it is unsaved, dirty and deletable, all three at once.
    SelectionBuilder deletePostsBuilder =
        new SelectionBuilder().whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "0")
            .whereEquals(Columns.SAVED_POST_DIRTY_COLUMN, "1")
            .whereEquals(Columns.SAVED_POST_DELETABLE_COLUMN, "1");
    contentResolver.delete(DatabaseConstants.Posts.CONTENT_URI,
            deletePostsBuilder.getSelection(), deletePostsBuilder.getSelectionArgs());
  }

  /**
   * Marks the given post as not deletable.
   */
  public void markPostNotDeletable(String postId) {
    LOGD.i("markPostNotDeletable: %s", postId);
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    ContentValues cv = new ContentValues();
    cv.put(Columns.SAVED_POST_DELETABLE_COLUMN.name, "0");
    // Both the per-post URI and a post ID selection narrow the update to this one post.
    SelectionBuilder selectionBuilder =
        new SelectionBuilder().whereEquals(Columns.POST_ID_COLUMN, postId);
    appContext.getContentResolver().update(DatabaseConstants.Posts.getUriForPost(postId),
            cv, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
  }

  @Override
  protected void requestSyncToServer() {
    // Pending changes go to the server through the saved-posts sync.
    DotsDepend.getInstance(SyncUtil.class).requestSavedPostsSync();
  }

  /**
   * Returns the posts and associated data ready to be synced to the server.
   */
  public List<SavedPost> getSavedPostsToSync(long timeToSync) {
    // Only entries the base class reports as pending are turned into SavedPost protos.
    List<SyncableEntry> entriesToSync = getEntriesToSync();
    List<SavedPost> savedPosts = Lists.newArrayList();
    for (SyncableEntry syncable : entriesToSync) {
      // The save time is sent as elapsed time relative to timeToSync.
      savedPosts.add(SavedPost.newBuilder()
          .setPostId(syncable.id)
          .setSaved(syncable.value.getAsBoolean(Columns.IS_SAVED_FOR_LATER_COLUMN.name))
          .setSavedTime(ClientTimeUtil.createElapsedTime(
              syncable.value.getAsLong(Columns.SAVED_FOR_LATER_TIME_COLUMN.name), timeToSync))
          .build());
    }
    return savedPosts;
  }
}
