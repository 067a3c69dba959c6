/*
 * Builds one raw SQL query that joins editions to their subscriptions and app families, and
 * exposes each row's subscription position, app and family ids, icon, name and translation code by
 * list position. The query drops rows whose subscription sync state is 2, can be limited to one
 * category, and returns rows in ascending subscription position. Rows are keyed by app id. The
 * adapter also watches the app family and edition content URIs. Every accessor first checks the
 * position and returns -1 or null when it is out of range.
 */
package com.google.apps.dots.android.app.content;

import android.content.Context;

import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.provider.DotsContentUris;
import com.google.apps.dots.android.app.provider.database.Columns;

/**
 * Provides a content query adapter over the subscribed editions, optionally limited to one
 * category, ordered by subscription position.
 */
public class SubscriptionAdapter extends BaseContentQueryAdapter {
  /**
   * A null category means no category filter is added to the WHERE clause.
   */
  private final DotsCategory category;

  public SubscriptionAdapter(Context context, DotsCategory optCategory) {
    super(context);
    category = optCategory;
    // Must run after the category is assigned, because createQuery reads it while building the
    // SQL.
    setQuery(createQuery(), Columns.APP_ID_COLUMN);
    addContentUriToWatch(DotsContentUris.APP_FAMILIES, true);
    addContentUriToWatch(DotsContentUris.EDITIONS, true);
  }

  /**
   * Returns -1 for an invalid position, so a caller can tell a missing row from a real position.
   */
  public long getSubscriptionPosition(int position) {
    if (!isPositionValid(position)) {
      return -1;
    }
    return getContentValues(position).getAsLong(Columns.POSITION_COLUMN.name);
  }

  public String getAppId(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return getContentValues(position).getAsString(Columns.APP_ID_COLUMN.name);
  }

  public String getAppFamilyId(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return getContentValues(position).getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
  }

  public String getAppIconId(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return getContentValues(position).getAsString(Columns.APP_ICON_ID_COLUMN.name);
  }

  public String getAppName(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return getContentValues(position).getAsString(Columns.APP_NAME_COLUMN.name);
  }

  public String getLanguageCode(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return getContentValues(position).getAsString(Columns.TRANSLATION_CODE_COLUMN.name);
  }

  /**
   * With a category set, the SQL ends in a WHERE clause of the form "(subscriptions.<syncState> !=
   * 2 AND appFamilies.<category> = N) ORDER BY subscriptions.<position> ASC". Here N is the
   * category's proto enum number. Without a category, the AND term is left out.
   */
  protected ContentQuery createQuery() {
    StringBuilder rawQuerySb =
        new StringBuilder()
          .append("SELECT ")
          .append("subscriptions").append(".").append(Columns.APP_FAMILY_ID_COLUMN).append(", ")
          .append("subscriptions").append(".").append(Columns.POSITION_COLUMN).append(", ")
          .append("editions").append(".").append(Columns.APP_ID_COLUMN).append(", ")
          .append("editions").append(".").append(Columns.APP_NAME_COLUMN).append(", ")
          .append("editions").append(".").append(Columns.APP_ICON_ID_COLUMN).append(", ")
          .append("subscriptions").append(".").append(Columns.TRANSLATION_CODE_COLUMN).append(", ")
          .append("appFamilies").append(".").append(Columns.CATEGORY_COLUMN)
          .append(" FROM ").append("editions")
          .append(" LEFT OUTER JOIN ").append("subscriptions")
          .append(" ON ").append("subscriptions").append(".").append(Columns.APP_FAMILY_ID_COLUMN)
          .append(" = ").append("editions").append(".").append(Columns.APP_FAMILY_ID_COLUMN)
          .append(" JOIN ").append("appFamilies")
          .append(" ON ").append("appFamilies").append(".").append(Columns.APP_FAMILY_ID_COLUMN)
          .append(" = ").append("editions").append(".").append(Columns.APP_FAMILY_ID_COLUMN)
          .append(" WHERE (")
          .append("subscriptions").append(".").append(Columns.SYNC_STATE_COLUMN)
          .append(" != ").append(2L);
    // The category is compared by its proto enum number, so the column is expected to store that
    // integer.
    if (category != null) {
      rawQuerySb
        .append(" AND ")
        .append("appFamilies").append(".").append(Columns.CATEGORY_COLUMN)
        .append(" = ").append(category.protoCategory.getNumber());
    }
    // The closing parenthesis matches the "(" opened after WHERE, whether or not the category term
    // was added.
    rawQuerySb
      .append(") ORDER BY ").append("subscriptions").append(".").append(Columns.POSITION_COLUMN)
      .append(" ASC");
    // No selection arguments are passed, because every value is already written into the SQL text.
    return new ContentQuery(rawQuerySb.toString(), null, DotsContentUris.SUBSCRIPTIONS);
  }
}
