/*
 * Looks up a post by URL in the posts content provider, matching either its external URL or its
 * resolved external URL, and can narrow the search by app and section IDs. The short overload
 * passes null for both, so it adds no narrowing. The result is a PostInfo holding the app, section
 * and post IDs of the first matching row. It is null when the URL is null or no row matches.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Matches URLs with external post URLs and returns the post ID.
 */
public class PostUrlMatcher {

  public static PostInfo findPostIdWithUrl(Context context, String baseUrl) {
    return findPostIdWithUrl(context, null, null, baseUrl);
  }

  public static PostInfo findPostIdWithUrl(Context context, String appId, String sectionId,
      String baseUrl) {
    if (baseUrl == null) {
      return null;
    }
    String[] projection = new String[] {Columns.APP_ID_COLUMN.name, Columns.SECTION_ID_COLUMN.name,
        Columns.POST_ID_COLUMN.name};
    // Both URL columns bind the same value, so baseUrl is added twice. Each optional filter below
    // appends one placeholder and one argument, in the same order.
    String selection = "(" + Columns.POST_EXTERNAL_URL_COLUMN + " = ? OR " +
      Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN + " = ?)";
    List<String> selectionArgs = Lists.newArrayList(baseUrl, baseUrl);
    // A null or empty appId or sectionId adds no condition, so empty strings act like null.
    if (!Strings.isNullOrEmpty(appId)) {
      selection += " AND " + Columns.APP_ID_COLUMN + " = ?";
      selectionArgs.add(appId);
    }
    if (!Strings.isNullOrEmpty(sectionId)) {
      selection += " AND " + Columns.SECTION_ID_COLUMN + " = ?";
      selectionArgs.add(sectionId);
    }

    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = contentResolver.query(DotsContentUris.posts(), projection, selection,
        selectionArgs.toArray(new String[selectionArgs.size()]), null);
    try {
      // Only the first row is read, and no sort order is passed. If several posts share the URL,
      // the provider's row order decides which one is returned.
      if (cursor.moveToNext()) {
        return new PostInfo(
            cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name)),
            cursor.getString(cursor.getColumnIndex(Columns.SECTION_ID_COLUMN.name)),
            cursor.getString(cursor.getColumnIndex(Columns.POST_ID_COLUMN.name)));
      }
    } finally {
      // Closing in finally releases the cursor even when reading a column throws.
      cursor.close();
    }
    return null;
  }

}
