/*
 * Picks where the launcher lands once StartActivity hands it a target, checking the widget flag
 * first, then a post id, then an edition family, and finishing on every path. Rows already stored
 * decide between full and preview screens. A post with a stored section opens with showPost, and
 * otherwise as a preview. A family with a stored edition opens with showToc, and otherwise as an
 * edition preview.
 */
package com.google.apps.dots.android.app.activity;

import android.appwidget.AppWidgetManager;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.app.appwidget.PostListAppWidgetProvider;
import com.google.apps.dots.android.dotslib.activity.StartActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.protos.dots.DotsShared;

/**
 * The app's launcher. After sign-in and the initial sync it opens the post or edition a link
 * names, or home.
 */
public class CurrentsStartActivity extends StartActivity {

  @Override
  protected void navigateToTarget(TargetInfo target) {
    // A missing extra counts as true, so only an intent that sets launchCurrents to false takes
    // the widget path.
    if (!getIntent().getBooleanExtra("launchCurrents", true)) {
      // Signed in from the post-list widget: refresh that widget and stay out of the app.
      int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);
      PostListAppWidgetProvider.updateAppWidget(this, appWidgetId);
      PostListAppWidgetProvider.notifyWidgetDataChanged(this, appWidgetId);
    } else if (target.postId != null) {
      String sectionId = queryFirst(DotsContentUris.posts(), Columns.SECTION_ID_COLUMN,
          Columns.POST_ID_COLUMN, target.postId);
      // showPost needs the post's section, which only a stored row supplies; without one the post
      // opens as a preview.
      if (sectionId != null) {
        navigator.showPost(this, target.postId, target.appId, sectionId);
      } else {
        navigator.showPostPreview(this, target.postId, target.appId, true);
      }
    } else {
      // An edition link may name the application rather than its family.
      String appFamilyId = target.appFamilyId != null ? target.appFamilyId
          : ObjectId.tryFindIdOfType(target.appId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
      if (appFamilyId == null) {
        navigator.showHome(this);
      } else {
        // No sort order is given, so when several stored editions share the family, the query's
        // first row decides the app id.
        String appId = queryFirst(DotsContentUris.editions(), Columns.APP_ID_COLUMN,
            Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        if (appId != null) {
          navigator.showToc(this, appId, false);
        } else {
          navigator.showEditionPreview(this, appFamilyId);
        }
      }
    }
    // finish takes the launcher off the back stack, so Back from the new screen does not return
    // here.
    finish();
  }

  /** Returns {@code column} of the first row of {@code uri} whose {@code key} is value, or null. */
  private String queryFirst(Uri uri, Columns column, Columns key, String value) {
    Cursor cursor = getContentResolver().query(uri, new String[] { column.name }, key + " = ?",
        new String[] { value }, null);
    try {
      // When no row matches, the result is null, which the callers read as not stored.
      return cursor.moveToNext() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }
}
