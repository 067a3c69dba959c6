/*
 * Lists subscribed editions through one SQL join of editions, subscriptions and app families,
 * optionally limited to a single category and ordered by subscription position. The constructor
 * builds the query once, keys rows by app id, and watches the app families and editions URIs on
 * top of the subscriptions URI the query itself carries, so a change in any of the three tables
 * reruns it. Each accessor reads one column from the row's content values and gives -1 or null for
 * an invalid position.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;

import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;

/**
 * {@link android.widget.ListAdapter} for Subscriptions. This is backed by a query that joins
 * editions with their subscriptions and app families.
 */
public class SubscriptionAdapter extends BaseContentQueryAdapter {

  /**
   * Null means no category filter; fixed at construction because the SQL is built only once.
   */
  private final DotsCategory category;

  public SubscriptionAdapter(Context context, DotsCategory optCategory) {
    super(context);
    category = optCategory;

    // Rows are keyed by app id, matching the column getAppId reads.
    setQuery(createQuery(), Columns.APP_ID_COLUMN);
    addContentUriToWatch(DotsContentUris.appFamilies(), true);
    addContentUriToWatch(DotsContentUris.editions(), true);
  }

  public long getSubscriptionPosition(int position) {
    // Position here is the stored subscription order, not the adapter row index.
    return !isPositionValid(position) ? -1 : getContentValues(position).getAsLong(Columns.POSITION_COLUMN.name);
  }

  public String getAppId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(Columns.APP_ID_COLUMN.name);
  }

  public String getAppFamilyId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
  }

  public String getAppIconId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.APP_ICON_ID_COLUMN.name);
  }

  public String getAppName(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(Columns.APP_NAME_COLUMN.name);
  }

  public String getLanguageCode(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.TRANSLATION_CODE_COLUMN.name);
  }

  /**
   * The SQL is built by concatenating column objects, so their string form must be the bare column
   * name for the statement to parse.
   */
  protected ContentQuery createQuery() {
    // Subscriptions with sync state 2 are left out.
    final String sql =
        "SELECT " + "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN + ", " +
            "subscriptions" + "." + Columns.POSITION_COLUMN + ", " +
            "editions" + "." + Columns.APP_ID_COLUMN + ", " +
            "editions" + "." + Columns.APP_NAME_COLUMN + ", " +
            "editions" + "." + Columns.APP_ICON_ID_COLUMN + ", " +
            "subscriptions" + "." + Columns.TRANSLATION_CODE_COLUMN + ", " +
            "appFamilies" + "." + Columns.CATEGORY_COLUMN + " FROM " +
            "editions" + " LEFT OUTER JOIN " + "subscriptions" + " ON " +
            "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN + " = " +
            "editions" + "." + Columns.APP_FAMILY_ID_COLUMN + " JOIN " +
            "appFamilies" + " ON " + "appFamilies" + "." + Columns.APP_FAMILY_ID_COLUMN +
            " = " + "editions" + "." + Columns.APP_FAMILY_ID_COLUMN +
            " WHERE (" +
            "subscriptions" + "." + Columns.SYNC_STATE_COLUMN + " != " + 2L +
            (category == null ? "" :
                " AND " + "appFamilies" + "." + Columns.CATEGORY_COLUMN + " = " +
                    category.protoCategory.getNumber()) +
            ") ORDER BY " +
            "subscriptions" + "." + Columns.POSITION_COLUMN + " ASC";

    // No selection arguments are needed since every value is inlined; the subscriptions URI makes
    // subscription changes rerun the query.
    return new ContentQuery(sql, null, DotsContentUris.subscriptions());
  }

}
