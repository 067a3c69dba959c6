/*
 * Looks up which stored post has a given URL as its external or resolved external URL, and returns
 * that post's app, section and post ids as a PostInfo. The short overload leaves app and section
 * unset, so the match is not narrowed. The long overload builds a parameterized where clause and
 * adds an AND term for each non-empty id. It then queries the posts content URI and reads only the
 * first row returned.
 */
package com.google.apps.dots.android.app.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/** Finds the post whose external or resolved external URL matches the passed URL. */
public class PostUrlMatcher {

  public static PostInfo findPostIdWithUrl(Context context, String url) {
    return findPostIdWithUrl(context, null, null, url);
  }

  public static PostInfo findPostIdWithUrl(
      Context context, String appId, String sectionId, String url) {
    PostInfo result = null;
    if (url == null) {
      return result;
    }
    // Query the posts table directly.
    String[] projection = new String[] {Columns.APP_ID_COLUMN.name, Columns.SECTION_ID_COLUMN.name,
        Columns.POST_ID_COLUMN.name};
    // The url is bound twice, once for each placeholder, so whereArgs must keep the same order as
    // the ? marks, and later ids are appended after them.
    String where = "(" + Columns.POST_EXTERNAL_URL_COLUMN + " = ? OR "
        + Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN + " = ?)";
    List<String> whereArgs = Lists.newArrayList(url, url);
    if (!Strings.isNullOrEmpty(appId)) {
      where = where + " AND " + Columns.APP_ID_COLUMN + " = ?";
      whereArgs.add(appId);
    }
    if (!Strings.isNullOrEmpty(sectionId)) {
      where = where + " AND " + Columns.SECTION_ID_COLUMN + " = ?";
      whereArgs.add(sectionId);
    }
    ContentResolver contentResolver = context.getContentResolver();
    Cursor c = contentResolver.query(DotsContentUris.POSTS,
        projection,
        where,
        whereArgs.toArray(new String[whereArgs.size()]),
        null);
    try {
      // Only the first row is used, and no sort order is given, so which post wins when several
      // share the URL depends on the provider. An empty cursor leaves result null.
      if (c.moveToNext()) {
        String existingAppId = c.getString(c.getColumnIndex(Columns.APP_ID_COLUMN.name));
        String existingSectionId = c.getString(c.getColumnIndex(Columns.SECTION_ID_COLUMN.name));
        String existingPostId = c.getString(c.getColumnIndex(Columns.POST_ID_COLUMN.name));
        result = new PostInfo(existingAppId, existingSectionId, existingPostId);
      }
    } finally {
      // Closing in finally releases the cursor even if a column lookup throws.
      c.close();
    }

    return result;
  }
}
