/*
 * Supplies the rows of the post-list widget. It queries recent posts from the local content
 * provider and filters them to at most three distinct-titled, non-video posts per app, outside
 * blacklisted sections and the pick-of-week family. It then sorts the kept rows newest first. Each
 * row is drawn from the cached post summary, with a thumbnail, publisher name, favicon, relative
 * time and a fill-in intent that opens the post. onCreate registers an observer that tells the
 * provider when the result is empty, and a sync listener that asks every widget to reload once a
 * sync finishes.
 */
package com.google.apps.dots.android.app.appwidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The workforce behind the home screen posts widget. This factory is responsible for creating all
 * the views for items in the list.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class PostListRemoteViewsFactory extends BaseContentQueryAdapter
    implements RemoteViewsService.RemoteViewsFactory, SyncManager.GlobalUpdateListener {
  private static final Logd LOGD = Logd.get(PostListRemoteViewsFactory.class);

  /**
   * Refilled before each query by onBeforeQuery and read by keepResult.
   */
  private final Set<String> blacklistedSectionIds = Sets.newHashSet();
  /**
   * Titles already kept for the app that keepResult is scanning. Reset whenever the app id
   * changes.
   */
  private final Set<String> appFilterTitleSet = Sets.newHashSet();

  private DataSetObserver postObserver;
  /**
   * App id of the group keepResult is scanning. This works because createQuery orders rows by app
   * id, so each app's rows arrive together.
   */
  private String appFilterAppId;
  private String pickOfWeekAppFamilyId;
  /**
   * Last sync phase seen by globalStateUpdated. Starts null.
   */
  private SyncManager.SyncPhase currentPhase;
  private final AndroidUtil util = DotsDepend.util();

  // Keeps track of the last 20 bitmaps we showed
  private LruCache<String, Bitmap> bitmapCache =
      new LruCache<String, Bitmap>(20) {
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
            Bitmap newValue) {
          oldValue.recycle();
        }
      };

  /**
   * The intent is ignored. No query runs until onDataSetChanged.
   */
  public PostListRemoteViewsFactory(Context context, Intent intent) {
    super(context);
  }

  @Override
  public Logd logd() {
    return LOGD;
  }

  @Override
  public void onCreate() {
    LOGD.i("onCreate");
    postObserver =
        new DataSetObserver() {
          @Override
          public void onChanged() {
            // An empty result sends the EMPTY broadcast once to each installed widget, so the
            // provider can show its no-results view. A non-empty result sends nothing.
            if (isEmpty()) {
              AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
              int[] appWidgetIds =
                  manager.getAppWidgetIds(
                      new ComponentName(appContext, PostListAppWidgetProvider.class));
              for (int appWidgetId : appWidgetIds) {
                Intent intent = new Intent(UI_ACTION_EMPTY);
                intent.setClass(appContext, PostListAppWidgetProvider.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                appContext.sendBroadcast(intent);
              }
            }
          }

          @Override
          public void onInvalidated() {}
        };
    registerDataSetObserver(postObserver);
    // Sync updates arrive in globalStateUpdated until onDestroy unregisters this listener.
    DotsDepend.syncManager().registerGlobalUpdateListener(this);
  }

  @Override
  public void onDestroy() {
    unregisterDataSetObserver(postObserver);
    DotsDepend.syncManager().unregisterGlobalUpdateListener(this);
    close();
    LOGD.i("onDestroy");
  }

  @Override
  public RemoteViews getViewAt(int position) {
    RemoteViews rv;
    // A null summary comes from a bad position, a row with no post id, or a cache miss. It renders
    // the error layout, one of the two view types.
    DotsShared.PostSummary post = getPostSummary(position);
    if (post == null) {
      rv = new RemoteViews(appContext.getPackageName(), R.layout.postlist_error);
    } else {
      rv = new RemoteViews(appContext.getPackageName(), R.layout.postlist_image_item);
      DotsShared.ApplicationDesign appDesign = getAppDesign(post.getAppId());

      // Sizes are in dips. getBitmap converts them to pixels for the attachment transform.
      final int thumbnailWidthDips = 350;
      final int thumbnailHeightDips = 350;
      final int faviconWidthDips = 17;
      final int faviconHeightDips = 17;

      rv.setTextViewText(R.id.title, post.getTitle());

      Bitmap primaryBitmap = null;
      if (post.hasPrimaryImage()) {
        // Only primary images are cached, keyed by post id, so showing the same post again reuses
        // its decoded bitmap.
        Bitmap cachedBitmap = bitmapCache.get(post.getPostId());
        if (cachedBitmap != null) {
          primaryBitmap = cachedBitmap;
        } else {
          primaryBitmap =
              getBitmap(
                  post.getAppId(),
                  post.getPrimaryImage().getAttachmentId(),
                  thumbnailWidthDips,
                  thumbnailHeightDips);
          if (primaryBitmap != null) {
            bitmapCache.put(post.getPostId(), primaryBitmap);
          }
        }
      }

      if (primaryBitmap != null) {
        rv.setImageViewBitmap(R.id.thumbnail, primaryBitmap);
      } else {
        // Without an image, the thumbnail becomes a color chosen from the hash of the post id, so
        // a post gets the same color each time. The abstract text is shown over it.
        rv.setImageViewResource(
            R.id.thumbnail, ColorHelper.getBackgroundColorResId(post.getPostId().hashCode()));
        rv.setViewVisibility(R.id.thumbnail_text, View.VISIBLE);
        rv.setTextViewText(R.id.thumbnail_text, post.getAbstract());
      }

      // Without a cached app design, the publisher and favicon views are left as the layout
      // defines them.
      if (appDesign != null) {
        rv.setTextViewText(R.id.publisher, appDesign.getApplication().getName());

        Bitmap iconBitmap = null;
        String iconBitmapId = appDesign.getApplication().getIconAttachmentId();
        if (iconBitmapId != null) {
          iconBitmap = getBitmap(post.getAppId(), iconBitmapId, faviconWidthDips, faviconHeightDips);
        }

        if (iconBitmap != null) {
          rv.setImageViewBitmap(R.id.favicon, iconBitmap);
          rv.setViewVisibility(R.id.favicon, View.VISIBLE);
        } else {
          rv.setViewVisibility(R.id.favicon, View.GONE);
        }
      }

      String timeAgo = DotsDepend.relDate().relativePastTimeString(post.getExternalCreated());
      rv.setTextViewText(R.id.time, " - " + timeAgo);

      // Merged into the pending intent template set by the provider when this item is tapped.
      rv.setOnClickFillInIntent(R.id.postlist_item, getFillInIntent(post));
    }
    return rv;
  }

  private DotsShared.ApplicationDesign getAppDesign(String appId) {
    return DotsDepend.appDesignCache().get(appId);
  }

  /**
   * Looks up the post and app ids in the adapter row, then fetches the summary from the post
   * summary cache. It returns null if the position is invalid, the row has no post id, or the
   * cache has no entry.
   */
  private DotsShared.PostSummary getPostSummary(int position) {
    DotsShared.PostSummary post = null;
    if (isPositionValid(position)) {
      ExtendedContentValues cv = getContentValues(position);
      String postId = cv.getAsString(Columns.POST_ID_COLUMN.name);
      String appId = cv.getAsString(Columns.APP_ID_COLUMN.name);
      if (postId != null) {
        post = DotsDepend.postSummaryCache().get(postId, appId);
      }
    }
    return post;
  }

  /**
   * Asks the attachment store for a copy resized to the given size. A missing attachment or bitmap
   * yields null, which callers treat as no image.
   */
  private Bitmap getBitmap(String appId, String attachmentId, int widthDips, int heightDips) {
    Bitmap bitmap = null;
    int widthPixels = (int) util.getPixelsFromDips(widthDips);
    int heightPixels = (int) util.getPixelsFromDips(heightDips);
    Transform transform =
        new Transform.Builder().dimensions(widthPixels, heightPixels).build();
    TransformAttachment resizedAttachment =
        DotsDepend.attachmentStore().getAttachment(appId, attachmentId, transform, true);
    if (resizedAttachment != null) {
      TransformAttachment.TransformedBitmap transformedBitmap = resizedAttachment.getBitmap();
      if (transformedBitmap != null) {
        bitmap = transformedBitmap.bitmap;
      }
    }
    return bitmap;
  }

  private Intent getFillInIntent(DotsShared.PostSummary post) {
    // Bundle together info needed to display the post.
    Bundle extras = new Bundle();
    extras.putString("appId", post.getAppId());
    extras.putString("entryType", EntryAdapter.EntryType.SECTION_ENTRY.toString());
    extras.putString("sectionId", post.getSectionId());
    extras.putString("postId", post.getPostId());
    extras.putString("pageLocation", PageLocation.fromFraction(0f).toString());
    extras.putBoolean("syncIfStale", false);
    extras.putBoolean("backFillBackStack", true);

    // Launch the EditionActivity with that extra info.
    Intent i = new Intent();
    i.setClass(appContext, EditionActivity.class);
    i.putExtras(extras);
    // CLEAR_TASK together with NEW_TASK starts the edition activity in a fresh task, clearing any
    // existing task for it.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return i;
  }

  /**
   * Runs the query synchronously. The widget framework calls onDataSetChanged off the main thread
   * and expects the data to be ready when it returns. The value 5000 is passed to the adapter, and
   * the elapsed time is logged.
   */
  private void refresh() {
    setQuery(createQuery(), Columns.POST_ID_COLUMN);
    long start = System.currentTimeMillis();
    queryOnceSynchronously(5000);
    long end = System.currentTimeMillis();
    LOGD.i("Synchronous refresh took %d ms", end - start);
  }

  @Override
  protected void onBeforeQuery() {
    // Instead of joining with other tables in the query, read the filter data once here and use
    // it to filter out rows in keepResult.

    blacklistedSectionIds.clear();
    blacklistedSectionIds.addAll(SubscriptionUtil.getAllBlacklistedSectionIds(appContext));

    appFilterTitleSet.clear();
    // The pick-of-week family id is read once per query and compared with each row's app family in
    // keepResult.
    pickOfWeekAppFamilyId = SubscriptionUtil.getPickOfWeekAppFamily(appContext);
  }

  private ContentQuery createQuery() {
    Date date = new Date();
    // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int before widening to long.
    long threeDaysInMilliseconds = 3 * 24 * 60 * 60 * 1000;
    long minSearchTime = date.getTime() - threeDaysInMilliseconds;
    // Keeps posts not saved for later and created in the last three days, ordered by app id, then
    // newest first. keepResult depends on the app id order to group rows.
    String query = "SELECT " + Columns.POST_ID_COLUMN + ", " + Columns.SECTION_ID_COLUMN + ", " +
        Columns.SECTION_TYPE_COLUMN + ", " + Columns.APP_ID_COLUMN + ", " +
        Columns.POST_TITLE_COLUMN + ", " + Columns.POST_EXTERNAL_CREATED_TIME +
        " FROM posts WHERE " + Columns.SAVED_FOR_LATER_TIME_COLUMN + " = 0 " +
        " AND " + Columns.POST_EXTERNAL_CREATED_TIME + " > " +
        Long.toString(minSearchTime) + " ORDER BY " + Columns.APP_ID_COLUMN + ", " +
        Columns.POST_EXTERNAL_CREATED_TIME + " DESC";
    return new ContentQuery(query, null, DotsContentUris.posts());
  }

  @Override
  protected boolean keepResult(ExtendedContentValues result) {
    boolean keepResult = false;

    // Only keep 3 articles with distinct titles per application
    String appId = result.getAsString(Columns.APP_ID_COLUMN.name);
    // Example: rows from apps A, A, A, A, B keep A's first three distinct titles and reject the
    // fourth, then the set resets for B.
    if (!Objects.equal(appFilterAppId, appId)) {
      appFilterAppId = appId;
      appFilterTitleSet.clear();
    }

    // A row whose app belongs to the pick-of-week family is always dropped. So is any row that
    // comes after three titles have been kept for the current app.
    if (!Objects.equal(ObjectId.findIdOfType(appId, DotsShared.ObjectIdProto.Type.APP_FAMILY),
        pickOfWeekAppFamilyId) && appFilterTitleSet.size() < 3) {

      // Exclude articles in blacklisted sections
      String sectionId = result.getAsString(Columns.SECTION_ID_COLUMN.name);
      if (!blacklistedSectionIds.contains(sectionId)) {

        // Exclude video posts
        int videoSectionType =
            DotsShared.Section.SectionType.VIDEOS.getNumber();
        int resultType = result.getAsInteger(Columns.SECTION_TYPE_COLUMN.name);
        if (resultType != videoSectionType) {

          // Exclude articles w/ same title
          String title = result.getAsString(Columns.POST_TITLE_COLUMN.name);
          // A title already kept for this app is dropped, so at most three distinct titles survive
          // per app.
          if (!appFilterTitleSet.contains(title)) {
            appFilterTitleSet.add(title);
            keepResult = true;
          }
        }
      }
    }
    return keepResult;
  }

  @Override
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> inputResults) {
    // Clears the blacklist once filtering is done. onBeforeQuery reloads it for the next query.
    blacklistedSectionIds.clear();
    // Sorts the kept rows across apps by creation time, with newer times first, which undoes the
    // grouping by app. Example: times 200 and 100 compare to -1, so 200 comes first.
    Collections.sort(inputResults, new Comparator<ExtendedContentValues>() {
      @Override
      public int compare(ExtendedContentValues lhs, ExtendedContentValues rhs) {
        long lhsTime = lhs.getAsLong(Columns.POST_EXTERNAL_CREATED_TIME.name);
        long rhsTime = rhs.getAsLong(Columns.POST_EXTERNAL_CREATED_TIME.name);

        return lhsTime == rhsTime ? 0 : lhsTime < rhsTime ? 1 : -1;
      }
    });

    return inputResults;
  }

  @Override
  public RemoteViews getLoadingView() {
    // Shown by the widget while getViewAt builds a row.
    return new RemoteViews(appContext.getPackageName(), R.layout.postlist_loading);
  }

  @Override
  public void onDataSetChanged() {
    LOGD.i("onDataSetChanged");
    refresh();
  }

  @Override
  public int getViewTypeCount() {
    // Counts the two layouts getViewAt can return: error and image item.
    return 2;
  }

  /**
   * Must equal UI_ACTION_EMPTY in PostListAppWidgetProvider, which handles this broadcast.
   */
  private static final String UI_ACTION_EMPTY =
      "com.google.apps.dots.android.app.appwidget.EMPTY";

  @Override
  public void globalStateUpdated(SyncManager.GlobalSyncState state) {
    // Acts only on a change into NOT_SYNCING. Example: another phase followed by NOT_SYNCING
    // notifies each widget once, and a second NOT_SYNCING in a row does nothing. Because
    // currentPhase starts null, the first NOT_SYNCING state also notifies.
    if (currentPhase != state.phase && state.phase == SyncManager.SyncPhase.NOT_SYNCING) {
      AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
      int[] appWidgetIds =
          manager.getAppWidgetIds(new ComponentName(appContext, PostListAppWidgetProvider.class));
      for (int appWidgetId : appWidgetIds) {
        // This makes each widget's factory run onDataSetChanged and query the posts again.
        PostListAppWidgetProvider.notifyWidgetDataChanged(appContext, appWidgetId);
      }
    }
    currentPhase = state.phase;
  }
}
