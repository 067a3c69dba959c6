/*
 * Builds the SQL query that lists the apps for Currents Home from app families joined with
 * editions and subscriptions, and keeps a row only if its app has a cached summary.
 * onLoadContentValues enriches each row with the app summary, family summary and a DotsCategory
 * under extra keys, and the package-private getters read those values by position. The
 * pick-of-the-week preference is read in the constructor and again on each startAutoQuery; when it
 * has changed, the query is rebuilt without clearing current results.
 */
package com.google.apps.dots.android.currents.home;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_FAMILY_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_ICON_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_NAME_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_SUMMARY_TYPE_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.CATEGORY_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.PICK_OF_WEEK_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.POSITION_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SUBSCRIPTION_APP_FAMILY_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SYNC_STATE_COLUMN;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/** Fetches and maintains the set of apps available to be shown in Currents Home. */
public class CurrentsHomeEditionAdapter extends BaseContentQueryAdapter {

  /**
   * Keys under which onLoadContentValues stores objects in each row; they are not database
   * columns.
   */
  public static final String DOTS_CATEGORY_INDEX_KEY = "_dotsCategoryIndex";
  public static final String APP_SUMMARY_KEY = "_appSummary";
  public static final String APP_FAMILY_SUMMARY_KEY = "_appFamilySummary";

  /**
   * Columns compared between results, since equalityFields returns this same array.
   */
  private static final String[] DEFAULT_PROJECTION = { APP_ID_COLUMN.name,
      APP_NAME_COLUMN.name, APP_ICON_ID_COLUMN.name, APP_FAMILY_ID_COLUMN.name,
      CATEGORY_COLUMN.name, PICK_OF_WEEK_COLUMN.name, POSITION_COLUMN.name,
      SUBSCRIPTION_APP_FAMILY_ID_COLUMN.name };

  protected static final String[] DEFAULT_EQUALITY_FIELDS = DEFAULT_PROJECTION;

  private LocalPreferences prefs;
  /**
   * The preference value the current query was built with.
   */
  private boolean showPickOfTheWeek;

  public CurrentsHomeEditionAdapter(Context context) {
    super(context);
    prefs = DotsDepend.prefs();
    showPickOfTheWeek = prefs.getShowPickOfTheWeek();
    // The first setup clears any existing results.
    setupQuery(true);
  }

  @Override
  public BaseContentQueryAdapter startAutoQuery() {
    // Rebuilds only when the preference changed, keeping current rows until the new query's
    // results arrive.
    if (showPickOfTheWeek != prefs.getShowPickOfTheWeek()) {
      showPickOfTheWeek = prefs.getShowPickOfTheWeek();
      setupQuery(false);
    }
    return super.startAutoQuery();
  }

  protected void setupQuery(boolean clearExistingResults) {
    // When on, the WHERE clause becomes "appFamilies.<pick column> = 1 OR (...)", so a
    // pick-of-the-week family is listed even with no subscription row; for such a family the left
    // joins give NULL subscription columns, which the parenthesized test alone would reject.
    String pickOfTheWeekSql =
        showPickOfTheWeek ? "appFamilies."
            + PICK_OF_WEEK_COLUMN + " = 1 OR " : "";

    // Subscribed families pass only when their subscription's sync state is not 2 and the
    // edition's summary type is SUBSCRIPTION; rows are ordered by subscription position.
    String sql = "SELECT "
        + "editions." + APP_ID_COLUMN + ", "
        + "editions." + APP_NAME_COLUMN + ", "
        + "editions." + APP_ICON_ID_COLUMN + ", "
        + "editions." + APP_FAMILY_ID_COLUMN + ", "
        + "subscriptions." + APP_FAMILY_ID_COLUMN + " AS "
        + SUBSCRIPTION_APP_FAMILY_ID_COLUMN + ", "
        + "appFamilies." + CATEGORY_COLUMN + ", "
        + "appFamilies." + PICK_OF_WEEK_COLUMN
        + " FROM appFamilies"
        + " LEFT OUTER JOIN editions ON "
        + "appFamilies." + APP_FAMILY_ID_COLUMN + " = "
        + "editions." + APP_FAMILY_ID_COLUMN
        + " LEFT OUTER JOIN subscriptions ON "
        + "subscriptions." + APP_FAMILY_ID_COLUMN + " = "
        + "appFamilies." + APP_FAMILY_ID_COLUMN
        + " WHERE " + pickOfTheWeekSql + "("
        + "subscriptions." + SYNC_STATE_COLUMN + " != "
        + 2 + " AND "
        + "editions." + APP_SUMMARY_TYPE_COLUMN + " = "
        + DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber() + ")"
        + " ORDER BY subscriptions." + POSITION_COLUMN + " ASC";
    ContentQuery query = new ContentQuery(sql, null, DotsContentUris.editions());
    // Rows are keyed by app id; the editions URI is the query's own, and subscription changes are
    // watched as well.
    setQuery(query, APP_ID_COLUMN, clearExistingResults);
    addContentUriToWatch(DotsContentUris.subscriptions(), true);
  }

  /** Adds additional Proto Buffer resources to the row. */
  @Override
  protected void onLoadContentValues(ExtendedContentValues result) {
    // A row with a null or empty app id, or with no cached app summary, gets no extra keys and is
    // then dropped by keepResult.
    String appId = result.getAsString(APP_ID_COLUMN.name);
    if (!Strings.isNullOrEmpty(appId)) {
      DotsShared.ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
      if (appSummary != null) {
        result.put(APP_SUMMARY_KEY, appSummary);

        String appFamilyId = result.getAsString(APP_FAMILY_ID_COLUMN.name);
        DotsShared.AppFamilySummary appFamilySummary =
            DotsDepend.appFamilySummaryCache().get(appFamilyId);
        // The family summary is stored as returned by the cache.
        result.put(APP_FAMILY_SUMMARY_KEY, appFamilySummary);

        String subscriptionAppFamilyId = result.getAsString(SUBSCRIPTION_APP_FAMILY_ID_COLUMN.name);
        // The stored category integer is mapped to the shared proto category, then to a
        // DotsCategory.
        Integer category = result.getAsInteger(CATEGORY_COLUMN.name);
        DotsCategory dotsCategory =
            DotsCategory.getCategory(DotsShared.Category.valueOf(category.intValue()));

        // Only an unsubscribed pick-of-the-week family is shown under PICK_OF_WEEK; a subscribed
        // one keeps its own category.
        if (showPickOfTheWeek) {
          boolean pickOfWeek = result.getAsBoolean(PICK_OF_WEEK_COLUMN.name);
          if (pickOfWeek && (subscriptionAppFamilyId == null)) {
            dotsCategory = DotsCategory.PICK_OF_WEEK;
          }
        }

        result.put(DOTS_CATEGORY_INDEX_KEY, dotsCategory);
      }
    }
  }

  @Override
  protected boolean keepResult(ExtendedContentValues row) {
    // The app summary key is present only when onLoadContentValues found a cached summary.
    return row.containsKey(APP_SUMMARY_KEY);
  }

  String getAppId(int position) {
    // Each getter checks the position first, then reads the row at that index.
    checkPosition(position);
    return getContentValues(position).getAsString(APP_ID_COLUMN.name);
  }

  String getAppFamilyId(int position) {
    checkPosition(position);
    return getContentValues(position).getAsString(APP_FAMILY_ID_COLUMN.name);
  }

  String getAppName(int position) {
    checkPosition(position);
    return getContentValues(position).getAsString(APP_NAME_COLUMN.name);
  }

  String getIconId(int position) {
    checkPosition(position);
    return getContentValues(position).getAsString(APP_ICON_ID_COLUMN.name);
  }

  DotsShared.ApplicationSummary getAppSummary(int position) {
    checkPosition(position);
    // These three getters return the objects stored by onLoadContentValues, cast back to their
    // types.
    return (DotsShared.ApplicationSummary) getContentValues(position).get(APP_SUMMARY_KEY);
  }

  DotsShared.AppFamilySummary getAppFamilySummary(int position) {
    checkPosition(position);
    return (DotsShared.AppFamilySummary) getContentValues(position).get(APP_FAMILY_SUMMARY_KEY);
  }

  DotsCategory getAppCategory(int position) {
    checkPosition(position);
    return (DotsCategory) getContentValues(position).get(DOTS_CATEGORY_INDEX_KEY);
  }

  @Override
  protected String[] equalityFields() {
    return DEFAULT_EQUALITY_FIELDS;
  }
}
