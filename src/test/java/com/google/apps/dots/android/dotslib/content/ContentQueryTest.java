/*
 * Adds three subscriptions and removes the middle one through SubscriptionUtil, then reads the
 * provider two ways. The first read goes through the subscriptions table's own ContentQuery; the
 * second through a raw SQL ContentQuery with a bound argument and a notification URI. rows drains
 * a cursor's family-id column in cursor order and closes it.
 */
package com.google.apps.dots.android.dotslib.content;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Queries run against the app's own content provider, by content URI and by raw SQL.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentQueryTest {

  @Test
  public void uriAndRawSqlQueriesReadTheProvidersRows() {
    Context context = RuntimeEnvironment.getApplication();
    ContentResolver resolver = context.getContentResolver();
    // Each add asks a raw SQL ContentQuery for the highest position so far.
    SubscriptionUtil.addSubscription(context, "family-a", false);
    SubscriptionUtil.addSubscription(context, "family-b", false);
    SubscriptionUtil.addSubscription(context, "family-c", false);
    // The removed row stays in the table: the URI query below leaves it out, while the raw SQL,
    // which has no filter on removal, still returns it.
    SubscriptionUtil.removeSubscription(context, "family-b", false);

    // By URI: the subscriptions not removed, by position.
    assertEquals(Arrays.asList("family-a", "family-c"),
        rows(DatabaseConstants.Subscriptions.getContentQuery().query(resolver)));

    // By raw SQL, its arguments bound and its cursor watched on the URI it names.
    ContentQuery sql = new ContentQuery("SELECT " + Columns.APP_FAMILY_ID_COLUMN
        + " FROM subscriptions WHERE " + Columns.APP_FAMILY_ID_COLUMN + " != ? ORDER BY "
        + Columns.POSITION_COLUMN + " DESC", new String[] {"family-a"},
        DotsContentUris.subscriptions());
    // The bound "?" excludes family-a, and the descending position order puts family-c, added
    // last, before family-b.
    Cursor cursor = sql.query(resolver);
    // The cursor is registered on the URI given to the constructor, so it is notified when the
    // subscriptions URI changes.
    assertEquals(DotsContentUris.subscriptions(), cursor.getNotificationUri());
    assertEquals(Arrays.asList("family-c", "family-b"), rows(cursor));
  }

  private static List<String> rows(Cursor cursor) {
    List<String> rows = new ArrayList<String>();
    // Looks the column up by name and throws if the projection lacks it; moveToNext from before
    // the first row visits each row once.
    int family = cursor.getColumnIndexOrThrow(Columns.APP_FAMILY_ID_COLUMN.name);
    while (cursor.moveToNext()) {
      rows.add(cursor.getString(family));
    }
    // Closes the cursor it was handed, so callers must not use it afterwards.
    cursor.close();
    return rows;
  }
}
