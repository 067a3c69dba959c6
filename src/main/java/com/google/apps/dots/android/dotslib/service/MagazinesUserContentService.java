/*
 * Serves a Play user-content binder that returns the user's non-archived Magazines editions as
 * Bundles, newest first. onCreate builds one binder holding the service context, and onBind hands
 * that same instance to every client. A getDocuments call checks the caller and makes sure an
 * account is chosen. It then either starts an initial sync or, for data type 0, runs getWhatsNext,
 * which queries the editions provider, maps each row to a Bundle of Play keys, sorts by update
 * time and trims to the requested count. notifyContentChanged broadcasts the update action that
 * prompts clients to ask again.
 */
package com.google.apps.dots.android.dotslib.service;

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
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.SecurityUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The IUserContentService implementation for the Magazines app.
 */
public class MagazinesUserContentService extends Service {

  private MagazinesUserContentBinder mBinder;

  @Override
  public void onCreate() {
    super.onCreate();
    mBinder = new MagazinesUserContentBinder(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
  
  /**
   * Broadcasts the content-update action with data type 0, the only type getDocuments serves, so
   * listeners can fetch documents again.
   */
  public static void notifyContentChanged(Context context) {
    Intent intent = new Intent("com.google.android.play.CONTENT_UPDATE");
    intent.putExtra("Play.DataType", 0);
    intent.putExtra("Play.BackendId", 6);
    context.sendBroadcast(intent);
  }

  private static class MagazinesUserContentBinder extends IUserContentService.Stub {
    private static final String TAG = MagazinesUserContentBinder.class.getSimpleName();
    /**
     * Prefix for Play document ids; an edition with app id X is reported as magazine-issue-X.
     */
    private static final String FINSKY_DOC_ID_PREFIX = "magazine-issue-";
    private final Context mContext;

    public MagazinesUserContentBinder(Context context) {
      mContext = context;
    }

    /**
     * Returns an empty list when no account is chosen. It returns null when a sync is still
     * needed, because the sync is only started and documents stays unset, or when the data type is
     * not 0. Otherwise it returns at most numItemsToReturn bundles from getWhatsNext.
     */
    @Override
    public List<Bundle> getDocuments(int dataTypeToFetch, int numItemsToReturn) {
      // Runs before any account or sync step, using the uid of the binder caller.
      SecurityUtils.checkCallerSignature(mContext.getPackageManager(), Binder.getCallingUid());

      // Ensure account id.
      DotsDepend.authHelper().maybeSelectSingleAccountSynchronous();
      
      // First ensure a sync.
      List<Bundle> documents = null;
      LocalPreferences prefs = DotsDepend.prefs();
      if (prefs.getAccount() == null) {
        Log.w(TAG, "No account selected for Magazines, therefore no documents to return");
        documents = Lists.newArrayList();
      } else if (prefs.getNeedsSync()) {
        DotsDepend.syncUtil().startBasicInitialSync();
      } else {
        switch (dataTypeToFetch) {
          case 0:
            documents = getWhatsNext(numItemsToReturn);
            break;
          default:
            Log.e(TAG, "Unknown dataTypeToFetch: " + dataTypeToFetch);
            break;
        }
      }
      return documents;
    }

    /**
     * Reads only the four columns the bundle getters use and keeps rows whose archive mode differs
     * from the ARCHIVED ordinal; no sort order is given because getWhatsNext sorts in memory.
     */
    private ContentQuery createQuery() {
      Uri uri = DatabaseConstants.Editions.contentUri();
      String[] projection = new String[] { Columns.APP_ID_COLUMN.name,
                                           Columns.APP_ICON_ID_COLUMN.name,
                                           Columns.LAST_USER_VISITED_TIME_COLUMN.name,
                                           Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name,
      };
      SelectionBuilder builder = new SelectionBuilder();
      builder.where(Columns.ARCHIVE_MODE_COLUMN + " <> ?",
          DatabaseConstants.ArchiveMode.ARCHIVED.ordinal());
      return new ContentQuery(uri, projection, builder.getSelection(),
                              builder.getSelectionArgs(), null);
    }
    
    private String getAppId(Cursor cursor) {
      int appIdIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
      return cursor.getString(appIdIndex);
    }
    
    private String getFinskyDocId(String appId) {
      return FINSKY_DOC_ID_PREFIX + appId;
    }
    
    /**
     * Targets the app's activity with ACTION_VIEW and the issue's magazines URI as data, so the
     * Play client can open that issue directly.
     */
    private Intent getViewIntent(String appId) {
      Intent viewIntent = DotsDepend.navigator().startActivityIntent();
      viewIntent.setAction(Intent.ACTION_VIEW);
      viewIntent.setData(Uri.parse(DotsUris.getMagazinesIssueUri(appId)));
      return viewIntent;
    }
    
    private Uri getImageUri(Cursor cursor) {
      int iconIdIndex = cursor.getColumnIndex(Columns.APP_ICON_ID_COLUMN.name);
      String iconId = cursor.getString(iconIdIndex);
      return DotsContentUris.getAttachmentUri(iconId);
    }
   
    private long getLastUserVisitedTime(Cursor cursor) {
      int lastUserVisitedTimeIndex = cursor.getColumnIndex(
          Columns.LAST_USER_VISITED_TIME_COLUMN.name);
      return cursor.getLong(lastUserVisitedTimeIndex);
    }

    private long getFirstAvailableTime(Cursor cursor) {
      int firstAvailableClientTimeIndex = cursor.getColumnIndex(
          Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name);
      return cursor.getLong(firstAvailableClientTimeIndex);
    }
    
    /**
     * Reads every non-archived edition before trimming. Example with numItems 2 and rows A
     * (visited 500), B (visited 0, first available 900) and C (visited 200): B takes 900 from the
     * fallback, the sort gives B, A, C, and the result is B then A.
     */
    private List<Bundle> getWhatsNext(int numItems) {
      // Query the editions with the calling identity cleared.
      long token = clearCallingIdentity();
      ContentQuery contentQuery = createQuery();
      Cursor cursor = contentQuery.query(mContext.getContentResolver());
      restoreCallingIdentity(token);
 
      // Add to the intermediate bundle list.
      List<Pair<Long, Bundle>> sortedBundles = Lists.newArrayList();
      while (cursor.moveToNext()) {
        Bundle bundle = new Bundle();     
        String appId = getAppId(cursor);
        bundle.putString("Play.FinskyDocId", getFinskyDocId(appId));
        bundle.putParcelable("Play.ViewIntent", getViewIntent(appId));
        bundle.putParcelable("Play.ImageUri", getImageUri(cursor));
        long lastUpdate = getLastUserVisitedTime(cursor);
        // Zero means the edition has no visit time, so the first available time stands in; the
        // value used for sorting and the reported Play.LastUpdateTimeMillis are the same number.
        if (lastUpdate == 0) {
          lastUpdate = getFirstAvailableTime(cursor);
        }
        bundle.putLong("Play.LastUpdateTimeMillis", lastUpdate);
        sortedBundles.add(new Pair<Long, Bundle>(lastUpdate, bundle));
      }
      cursor.close();
      
      // Sort with descending order of lastUpdate.
      Collections.sort(sortedBundles, new Comparator<Pair<Long, Bundle>>() {
        @Override
        public int compare(Pair<Long, Bundle> lhs, Pair<Long, Bundle> rhs) {
          return (lhs.first > rhs.first ? -1
              : (lhs.first.longValue() == rhs.first.longValue() ? 0 : 1));
        }
      });
      
      // Finally, return our results.
      List<Bundle> bundleList = new ArrayList<Bundle>();
      // Stops at numItems or the end of the list; zero or a negative numItems yields an empty
      // list.
      for (int i = 0; i < sortedBundles.size() && bundleList.size() < numItems; i++) {
        bundleList.add(sortedBundles.get(i).second);
      }
      return bundleList;
    }
  }
}
