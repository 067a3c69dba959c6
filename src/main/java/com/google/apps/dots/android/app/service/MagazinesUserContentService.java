/*
 * Answers a bound caller's requests for recent magazine content by querying non-archived editions
 * from the local content provider and returning one Bundle per edition. The service creates a
 * single binder in onCreate and hands that same instance to every bind. getDocuments checks the
 * caller and the account state, then delegates to getWhatsNext. getWhatsNext reads each edition
 * row, picks a timestamp for it, sorts newest first and trims to the requested count.
 * notifyContentChanged broadcasts a content-update intent whose data type 0 matches the only data
 * type getDocuments serves.
 */
package com.google.apps.dots.android.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.google.android.play.IUserContentService;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.app.auth.AuthHelper;
import com.google.apps.dots.android.app.content.ContentQuery;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.DatabaseConstants;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.SelectionBuilder;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.sync.SyncUtil;
import com.google.apps.dots.android.app.uri.DotsUris;
import com.google.apps.dots.android.app.util.SecurityUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Service which executes queries for What's Next content.
 */
public class MagazinesUserContentService extends Service {
  private MagazinesUserContentBinder mBinder;

  @Override
  public void onCreate() {
    super.onCreate();
    // The binder keeps this service as its Context, which it uses for the package manager, the
    // content resolver and the view intents.
    mBinder = new MagazinesUserContentBinder(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Notifies {@code IUserContentService} that there is new WhatsNext content available.
   */
  public static void notifyContentChanged(Context context) {
    Intent intent = new Intent("com.google.android.play.CONTENT_UPDATE");
    // Data type 0 is the same value that getDocuments dispatches to getWhatsNext.
    intent.putExtra("Play.DataType", 0);
    intent.putExtra("Play.BackendId", 6);
    context.sendBroadcast(intent);
  }

  private static class MagazinesUserContentBinder extends IUserContentService.Stub {
    /**
     * Prefixed to each edition's app id, so app id "abc" yields the document id
     * "magazine-issue-abc".
     */
    private final static String FINSKY_DOC_ID_PREFIX = "magazine-issue-";
    private static final String TAG = MagazinesUserContentBinder.class.getSimpleName();
    private final Context mContext;

    public MagazinesUserContentBinder(Context context) {
      mContext = context;
    }

    @Override
    public List<Bundle> getDocuments(int dataTypeToFetch, int numItemsToReturn) {
      // The caller's signature is checked against its binder uid first, before any account or
      // database work.
      SecurityUtils.checkCallerSignature(mContext.getPackageManager(), Binder.getCallingUid());
      DotsDepend.getInstance(AuthHelper.class).maybeSelectSingleAccountSynchronous();
      LocalPreferences preferences = DotsDepend.getInstance(LocalPreferences.class);
      List<Bundle> itemBundles = null;
      // With no account selected, an empty list is returned rather than null.
      if (preferences.getAccount() == null) {
        Log.w(TAG, "No account selected for Magazines, therefore no documents to return");
        itemBundles = Lists.newArrayList();
      } else if (preferences.getNeedsSync()) {
        DotsDepend.getInstance(SyncUtil.class).startBasicInitialSync();
      } else {
        switch (dataTypeToFetch) {
          case 0:
            itemBundles = getWhatsNext(numItemsToReturn);
            break;
          default:
            Log.e(TAG, "Unknown dataTypeToFetch: " + dataTypeToFetch);
            break;
        }
      }
      return itemBundles;
    }

    /**
     * Constructs a ContentQuery for the What's Next response from the database.
     */
    private ContentQuery createQuery() {
      Uri uri = DatabaseConstants.Editions.CONTENT_URI;
      String[] projection = new String[] {
          Columns.APP_ID_COLUMN.name,
          Columns.APP_ICON_ID_COLUMN.name,
          Columns.LAST_USER_VISITED_TIME_COLUMN.name,
          Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name,
      };
      SelectionBuilder builder = new SelectionBuilder();
      // Archive mode is stored as the enum ordinal, so a row is kept unless its column equals
      // ARCHIVED's ordinal; no sort order is given, because getWhatsNext does the ordering.
      builder.where(Columns.ARCHIVE_MODE_COLUMN + " <> ?",
          DatabaseConstants.ArchiveMode.ARCHIVED.ordinal());
      return new ContentQuery(uri, projection, builder.getSelection(), builder.getSelectionArgs(),
          null);
    }

    /**
     * Each of these helpers looks up its column index by name on every call, so they work with any
     * projection that includes the column, as createQuery's does.
     */
    private String getAppId(Cursor cursor) {
      int idIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
      return cursor.getString(idIndex);
    }

    private String getFinskyDocId(String appId) {
      return FINSKY_DOC_ID_PREFIX + appId;
    }

    private Intent getViewIntent(String appId) {
      Intent intent = new Intent(mContext, CurrentsStartActivity.class);
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(DotsUris.getMagazinesIssueUri(appId)));
      return intent;
    }

    private Uri getImageUri(Cursor cursor) {
      int idIndex = cursor.getColumnIndex(Columns.APP_ICON_ID_COLUMN.name);
      String imageId = cursor.getString(idIndex);
      return DotsContentUris.getAttachmentUri(imageId);
    }

    private long getLastUserVisitedTime(Cursor cursor) {
      int timeIndex = cursor.getColumnIndex(Columns.LAST_USER_VISITED_TIME_COLUMN.name);
      return cursor.getLong(timeIndex);
    }

    private long getFirstAvailableTime(Cursor cursor) {
      int timeIndex = cursor.getColumnIndex(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name);
      return cursor.getLong(timeIndex);
    }

    private List<Bundle> getWhatsNext(int numItems) {
      // The query runs with the binder's calling identity cleared, so the content provider sees
      // this process rather than the remote caller; the identity is restored right after the query
      // returns.
      long id = clearCallingIdentity();
      Cursor cursor = createQuery().query(mContext.getContentResolver());
      restoreCallingIdentity(id);

      // Build up and sort a sorted array of both last user activity and first available times.
      List<Pair<Long, Bundle>> sorter = Lists.newArrayList();
      while (cursor.moveToNext()) {
        Bundle itemBundle = new Bundle();
        String appId = getAppId(cursor);
        itemBundle.putString("Play.FinskyDocId", getFinskyDocId(appId));
        itemBundle.putParcelable("Play.ViewIntent", getViewIntent(appId));
        itemBundle.putParcelable("Play.ImageUri", getImageUri(cursor));
        long lastUpdateTime = getLastUserVisitedTime(cursor);
        // A zero last-visited time counts as never visited and falls back to the first-available
        // time: visited 0 with available 300 gives 300, and visited 500 gives 500 whatever the
        // available time is.
        if (lastUpdateTime == 0) {
          lastUpdateTime = getFirstAvailableTime(cursor);
        }
        itemBundle.putLong("Play.LastUpdateTimeMillis", lastUpdateTime);
        sorter.add(new Pair<Long, Bundle>(lastUpdateTime, itemBundle));
      }
      cursor.close();
      // Sorts by that timestamp in descending order, so times 500, 300 and 900 become 900, 500,
      // 300.
      Collections.sort(sorter, new Comparator<Pair<Long, Bundle>>() {
        public int compare(Pair<Long, Bundle> p1, Pair<Long, Bundle> p2)  {
          return p1.first > p2.first ? -1 : (p1.first.equals(p2.first) ? 0 : 1);
        }
      });

      // Add the right number of items.
      List<Bundle> itemBundles = new ArrayList<Bundle>();
      // Takes at most numItems entries from the front; a numItems of zero or less yields an empty
      // list, and fewer rows than numItems returns them all.
      for (int i = 0; i < sorter.size() && itemBundles.size() < numItems; i++) {
        itemBundles.add(sorter.get(i).second);
      }

      return itemBundles;
    }
  }
}
