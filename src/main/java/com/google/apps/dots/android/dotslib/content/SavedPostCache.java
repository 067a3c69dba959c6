/*
 * Tracks which posts the user saved for later, keeping a saved flag, a deletable flag and a dirty
 * flag on rows of the posts table through the syncable cache base class. It also keeps a copy of
 * each saved post's PostResult in the BlobStore under a synthetic saved-post edition app id.
 * Saving a post writes that blob, with a preview context describing its source app, section and
 * form, before the database row; unsaving deletes it. Posts saved on the server arrive through
 * addSavedPostFromSavedPostSync, while cleanUpForRemovedApp and removeDeletableDirtyEntities prune
 * rows. Static helpers build the app, section and design protos that present saved posts as one
 * edition.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.BlobStore.BlobType;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.ClientTimeUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.shared.SharedClientTimeUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.SavedPost;
import com.google.protos.dots.DotsShared.Section;

import java.io.IOException;
import java.util.List;

/**
 * Contains the set of posts the user has elected to "Save for Later". The saved posts are kept in a
 * BaseSyncableContentCache so they may be uploaded to the server or deleted if they are no longer
 * marked dirty and no longer saved. Also handles Blobstore saved posts.
 */
public class SavedPostCache extends BaseSyncableContentCache {
  private static final Logd LOGD = Logd.get(SavedPostCache.class);

  private final BlobStore blobStore;

  /**
   * These ids mark the synthetic saved-post edition, and the is checks below compare against them
   * to send reads to SAVED_POST_RESULT blobs.
   */
  public static final String SAVED_POST_EDITION_SECTION_ID = "SavedPostEditionSection";
  public static final String SAVED_POST_EDITION_APP_ID = "SavedPostEditionApp";
  public static final String SAVED_POST_EDITION_APP_FAMILY_ID = "SavedPostEditionAppFamily";

  /**
   * Each is built lazily on first use and then reused, so its name comes from the string resource
   * of the first context passed in.
   */
  private static Application savedPostApp;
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

  public static ApplicationDesign getSavedPostEditionAppDesign(Context context) {
    if (savedPostAppDesign == null) {
      // Composes the cached app and section, so calling this also fills those two fields.
      savedPostAppDesign =
          ApplicationDesign.newBuilder()
              .setApplication(getSavedPostEditionApp(context))
              .addSection(getSavedPostEditionSection(context))
              .build();
    }
    return savedPostAppDesign;
  }

  public static Application getSavedPostEditionApp(Context context) {
    if (savedPostApp == null) {
      // The single ordered section id is the saved-post section built by
      // getSavedPostEditionSection.
      savedPostApp =
          Application.newBuilder()
              .setAppId(SAVED_POST_EDITION_APP_ID)
              .setAppFamilyId(SAVED_POST_EDITION_APP_FAMILY_ID)
              .setName(context.getString(R.string.save_for_later_name))
              .addOrderedSectionId(SAVED_POST_EDITION_SECTION_ID)
              .build();
    }
    return savedPostApp;
  }

  public static Section getSavedPostEditionSection(Context context) {
    if (savedPostSection == null) {
      savedPostSection =
          Section.newBuilder()
              .setAppId(SAVED_POST_EDITION_APP_ID)
              .setSectionId(SAVED_POST_EDITION_SECTION_ID)
              .setName(context.getString(R.string.save_for_later_name))
              .setDisplayOptions(
                  Section.DisplayOptions.newBuilder()
                      .setDisplayStyle(Section.DisplayOptions.DisplayStyle.TABLOID)
                      .setPhoneDisplayStyle(Section.DisplayOptions.DisplayStyle.LIST)
                      .setHeaderTemplate(
                          DisplayTemplate.newBuilder()
                              .setMainTemplate(
                                  DisplayTemplate.Template.newBuilder()
                                      .setTemplateType(DisplayTemplate.TemplateType.NONE))))
              .build();
    }
    return savedPostSection;
  }

  public SavedPostCache(Context context, BlobStore blobStore) {
    // Column names go to the base class in this order: id, dirty flag, saved time, then the value
    // columns, which are the saved flag and the deletable flag.
    super(context, DatabaseConstants.Posts.contentUri(), Columns.POST_ID_COLUMN.name,
        Columns.SAVED_POST_DIRTY_COLUMN.name, Columns.SAVED_FOR_LATER_TIME_COLUMN.name,
        Columns.IS_SAVED_FOR_LATER_COLUMN.name, Columns.SAVED_POST_DELETABLE_COLUMN.name);
    this.blobStore = blobStore;
  }


  /**
   * Re-reads rows from the database into the cache, and getPopulateCacheSelection limits them to
   * saved rows.
   */
  public void reload(boolean runAsync) {
    populateCache(runAsync);
  }

  public boolean isPostSaved(String postId) {
    final ContentValues cv = getValue(postId);
    // If it's not in the cache, assume it's not saved
    return cv == null ? false : cv.getAsBoolean(Columns.IS_SAVED_FOR_LATER_COLUMN.name);
  }

  public void unsavePost(String postId, boolean syncToServer) {
    LOGD.i("unsavePost: %s, syncToServer: %b", postId, syncToServer);
    // Only the saved flag is set, and the deletable column is left out of the values, so this
    // change carries no deletable value.
    saveValue(postId, createCachedContentValues(false, null), syncToServer);
  }

  public void savePost(String postId, boolean syncToServer) {
    LOGD.i("savePost: %s, syncToServer: %b", postId, syncToServer);
    saveValue(postId, createCachedContentValues(true, null), syncToServer);
  }

  private ContentValues createCachedContentValues(Boolean saved, Boolean deletable) {
    ContentValues cv = new ContentValues();
    // A null argument leaves its column out entirely, which lets callers change one flag without
    // supplying the other.
    if (saved != null) {
      cv.put(Columns.IS_SAVED_FOR_LATER_COLUMN.name, saved);
    }
    if (deletable != null) {
      cv.put(Columns.SAVED_POST_DELETABLE_COLUMN.name, deletable);
    }
    return cv;
  }

  @Override
  public void commitDirtyValues(boolean runAsync, boolean syncWhenDone) {
    // This can be slow, since it has to do blobstore IO.
    // Callers should be aware of this.
    super.commitDirtyValues(runAsync, syncWhenDone);
  }

  @Override
  protected void writeValueToDb(String postId, long timeSaved, ContentValues value,
      boolean markDirty) {
    // Any value without a true saved flag, including one that sets only the deletable flag, takes
    // the else branch and deletes the saved blob.
    Boolean save = value.getAsBoolean(Columns.IS_SAVED_FOR_LATER_COLUMN.name);
    if (save != null && save) {
      // The lookup uses the saved-post edition id, which PostResultCache.load maps to
      // SAVED_POST_RESULT blobs, so a preview context there means the saved copy was already
      // written.
      PostResult postResult =
          DotsDepend.postResultCache().get(postId, SAVED_POST_EDITION_APP_ID);
      if (postResult != null && postResult.hasPreviewContext()) {
        LOGD.d("PostResult already has a preview context");
      } else {
        // The owning app id is recovered from the post id itself, and without it the source post
        // cannot be found.
        String appId = ObjectId.tryFindIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION);
        if (appId == null) {
          LOGD.e("Failed to find appId for postId %s", postId);
          // This early return, and each one below it, skips super.writeValueToDb, so the database
          // row is not written when the saved blob cannot be built.
          return;
        }
        postResult = DotsDepend.postResultCache().get(postId, appId);
        if (postResult == null) {
          LOGD.e("Failed to find PostResult for postId %s", postId);
          return;
        }
        ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
        if (appDesign == null) {
          LOGD.e("Failed to find ApplicationDesign for post with appId = %s", appId);
          return;
        }

        Application app = appDesign.getApplication();
        Section sec = ApplicationDesignUtil.getSection(appDesign,
            postResult.getPost().getSectionId());
        Form form = ApplicationDesignUtil.getFormForSection(appDesign, sec.getSectionId());
        // The preview context records the source app, section, header template text and form
        // alongside the post.
        postResult = PostResult.newBuilder(postResult)
            .setPreviewContext(PostPreviewContext.newBuilder()
               .setAppFamilyId(app.getAppFamilyId())
               .setApplication(app)
               .setAppName(app.getName())
               .setSection(sec)
               .setSectionName(sec.getName())
               .setSectionHeaderTemplate(sec.getDisplayOptions().getHeaderTemplate().toString())
               .setSectionForm(form))
            .build();
        try {
          // Stored under the saved-post edition id, where the lookup at the top of this method
          // looks for it.
          blobStore.store(SAVED_POST_EDITION_APP_ID, postId, BlobType.SAVED_POST_RESULT,
              postResult, null);
        } catch (IOException e) {
          LOGD.e("Failed to write new PostResult for post %s", postId);
          return;
        }
      }
    } else {
      // Only the SAVED_POST_RESULT blob under the saved-post edition id is deleted before the row
      // is written.
      blobStore.delete(SAVED_POST_EDITION_APP_ID, postId, BlobType.SAVED_POST_RESULT);
    }
    // Reached only after the blob step succeeded or was not needed.
    super.writeValueToDb(postId, timeSaved, value, markDirty);
  }

  @Override
  protected ContentValues convertFromCursorToContentValues(Cursor cursor) {
    int saveForLaterColumn = cursor.getColumnIndex(Columns.IS_SAVED_FOR_LATER_COLUMN.name);
    int savedDeletableColumn = cursor.getColumnIndex(Columns.SAVED_POST_DELETABLE_COLUMN.name);

    ContentValues cv = new ContentValues();
    // Only a stored 1 counts as true, for either flag.
    cv.put(Columns.IS_SAVED_FOR_LATER_COLUMN.name, cursor.getInt(saveForLaterColumn) == 1);
    cv.put(Columns.SAVED_POST_DELETABLE_COLUMN.name, cursor.getInt(savedDeletableColumn) == 1);
    return cv;
  }

  @Override
  protected SelectionBuilder getPopulateCacheSelection() {
    // Unsaved posts never enter the cache, so isPostSaved answers false for them from the cache
    // miss alone.
    return new SelectionBuilder().whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "1");
  }

  @Override
  protected Uri getUpdateUri(String id) {
    return DatabaseConstants.Posts.getUriForPost(id);
  }

  /**
   * Marks the synced post as saved for later. If a post with the postId exists already, just
   * update the existing post otherwise insert the new post.
   */
  public void addSavedPostFromSavedPostSync(PostResult post) {
    // Throws IllegalStateException on the main thread, since this method does blob and content
    // provider IO.
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    final String postId = post.getPost().getPostId();
    // The save time is the post's server update time converted to local time, not the time of this
    // call.
    long timeSaved = SharedClientTimeUtil.getLocalTime(post.getPost().getUpdated().getWhen(),
        System.currentTimeMillis());

    // Note that the write to blobstore and to the content provider might not be executed
    // together.  This might leave the post in an incomplete state.
    try {
      blobStore.store(SAVED_POST_EDITION_APP_ID, postId, BlobType.SAVED_POST_RESULT, post, null);
    } catch (IOException e) {
      // A failed blob write is only logged, and the database steps still run.
      LOGD.e(e, "Failed to store post result!");
    }

    // Check if there's an existing post entry for this post ID.
    String[] projection = {Columns.POST_ID_COLUMN.name};
    SelectionBuilder selection = new SelectionBuilder().whereEquals(Columns.POST_ID_COLUMN, postId);
    Cursor cursor =
        appContext.getContentResolver().query(DatabaseConstants.Posts.contentUri(), projection,
            selection.getSelection(), selection.getSelectionArgs(), null);

    boolean exists;

    try {
      // moveToFirst is true only if some row has this post id, and the cursor is closed whether or
      // not it throws.
      exists = cursor.moveToFirst();
    } finally {
      cursor.close();
    }

    if (exists) {
      // There's an existing entry in the database. Don't mark it as a deletable entry. Don't write
      // new values for the post row.
      LOGD.i("addSavedPostFromSavedPostSync EXISTS %s", post.getPost().getPostId());
      // For an existing row only the saved flag is written, leaving its deletable flag as it was,
      // and the final argument is false, as in savePost with syncToServer false.
      saveValue(postId, timeSaved, createCachedContentValues(true, null), false);
    } else {
      // This is a new post entry. Write the post content values to the database. Mark the post
      // as a deletable entry.
      LOGD.i("addSavedPostFromSavedPostSync DOESN'T EXIST %s", post.getPost().getPostId());
      // The full post row is built from the PostResult and inserted before the flags are set, so
      // the row exists for saveValue to update.
      ContentValues values = DatabaseConstants.Posts.toContentValues(post);
      appContext.getContentResolver().insert(DatabaseConstants.Posts.contentUri(), values);
      // Rows inserted here are marked deletable, so removeDeletableDirtyEntities can remove them
      // later once they are neither saved nor dirty.
      saveValue(postId, timeSaved, createCachedContentValues(true, true), false);
    }
  }

  /**
   * Deletes the non-saved posts of the removed app and marks its saved posts as deletable.
   */
  public void cleanUpForRemovedApp(String appId, ContentOperations operations) {
    // Throws NullPointerException for a null app id and IllegalStateException on the main thread.
    Preconditions.checkNotNull(appId);
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    LOGD.i("cleanUpForRemovedApp %s", appId);
    // First delete any non-saved posts that are associated with this appId.
    SelectionBuilder removablePosts =
        new SelectionBuilder().whereEquals(Columns.APP_ID_COLUMN, appId).whereEquals(
            Columns.IS_SAVED_FOR_LATER_COLUMN, "0");
    // For posts associated with the appId and saved for later, mark them as deletable.
    SelectionBuilder markDeletable =
        new SelectionBuilder().whereEquals(Columns.APP_ID_COLUMN, appId).whereEquals(
            Columns.IS_SAVED_FOR_LATER_COLUMN, "1");
    ContentValues markDeletableValues = new ContentValues();
    markDeletableValues.put(Columns.SAVED_POST_DELETABLE_COLUMN.name, "1");

    // Both changes go through the caller's operations, and the two selections differ only in the
    // saved flag, so no row is both deleted and marked deletable.
    operations.delete(DatabaseConstants.Posts.contentUri(), removablePosts.getSelection(),
        removablePosts.getSelectionArgs());
    operations.update(DatabaseConstants.Posts.contentUri(), markDeletableValues,
        markDeletable.getSelection(), markDeletable.getSelectionArgs());
  }

  /**
   * Removes any posts that are not dirty, not saved, and deletable.
   */
  public void removeDeletableDirtyEntities() {
    LOGD.i("removeDeletableDirtyEntities");
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    ContentResolver resolver = appContext.getContentResolver();

    // A post that is unsaved but still dirty is kept until its dirty flag is cleared, and saved
    // posts and non-deletable rows are never removed here.
    SelectionBuilder selection =
        new SelectionBuilder().whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "0").whereEquals(
            Columns.SAVED_POST_DIRTY_COLUMN, "0").whereEquals(Columns.SAVED_POST_DELETABLE_COLUMN,
            "1");

    resolver.delete(DatabaseConstants.Posts.contentUri(), selection.getSelection(),
        selection.getSelectionArgs());
  }

  /**
   * Sets the deletable flag in the given values to 0.
   */
  public void markSavedPostNotDeletable(ContentValues values) {
    LOGD.i("markSavedPostNotDeletable: %s", values);
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    // Only the passed values change and nothing is written to the database here, so the caller
    // must include them in its own write.
    values.put(Columns.SAVED_POST_DELETABLE_COLUMN.name, "0");
  }

  /** Marks the post at the given uri as deletable. */
  public void markSavedPostDeletable(Uri uri, ContentOperations operations) {
    LOGD.i("markSavedPostDeletable: %s", uri);
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    ContentValues values = new ContentValues();
    values.put(Columns.SAVED_POST_DELETABLE_COLUMN.name, "1");

    // No selection is given, so every row the uri addresses is updated.
    operations.update(uri, values, null, null);
  }

  @Override
  protected void requestSyncToServer() {
    // Asks the sync utility for a saved-posts sync rather than syncing inline.
    DotsDepend.syncUtil().requestSavedPostsSync();
  }

  public List<SavedPost> getSavedPostsToSync(long now) {
    // Each entry still waiting to sync becomes one SavedPost, with its saved flag and an elapsed
    // time built from its save time and the caller's now.
    List<BaseSyncableContent.SyncableEntry> toSync = getEntriesToSync();
    List<SavedPost> savedPosts = Lists.newArrayList();

    for (BaseSyncableContent.SyncableEntry post : toSync) {
      savedPosts.add(
          SavedPost
          .newBuilder()
          .setPostId(post.id)
          .setSaved(post.value.getAsBoolean(Columns.IS_SAVED_FOR_LATER_COLUMN.name))
          .setSavedTime(ClientTimeUtil.createElapsedTime(post.timeSaved, now))
          .build());
    }

    return savedPosts;
  }
}
