/*
 * Caches ApplicationSummary protos keyed by app id, read from the editions content table. Only the
 * listed columns are requested. convertRow maps them field by field into a summary builder, with
 * special handling for the description, the enum type and the role list. The get and put overloads
 * delegate to DatabaseTableCacheBase. clearAppFamily scans the in-memory entries and clears every
 * cached app whose summary names the given family.
 */
package com.google.apps.dots.android.dotslib.content;

import static com.google.common.base.Strings.nullToEmpty;

import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.ApplicationSummary.Type;
import com.google.protos.dots.DotsShared.RoleList;

import java.util.List;

public class ApplicationSummaryCache extends DatabaseTableCacheBase {

  private static final int MAX_ENTRIES = 1000;

  public ApplicationSummaryCache(Context context) {
    // This projection must include every column convertRow reads by name. getColumnIndex returns
    // -1 for a column that is absent, and reading that index fails.
    super(context, MAX_ENTRIES, false, DotsContentUris.editions(),
        Columns.APP_ID_COLUMN,
        new String[] { Columns.APP_FAMILY_ID_COLUMN.name, Columns.APP_ID_COLUMN.name,
            Columns.APP_NAME_COLUMN.name, Columns.APP_ICON_ID_COLUMN.name,
            Columns.APP_DESCRIPTION_COLUMN.name, Columns.APP_SUMMARY_TYPE_COLUMN.name,
            Columns.PUBLICATION_DATE_COLUMN.name, Columns.USER_ROLES_LIST_COLUMN.name});
  }

  @Override
  protected ApplicationSummary convertRow(Cursor cursor) {
    String appFamilyId = cursor.getString(cursor.getColumnIndex(
        Columns.APP_FAMILY_ID_COLUMN.name));
    String appId = cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name));
    // The type is stored as the enum's integer number and mapped back with Type.valueOf(int).
    Type type = Type.valueOf(cursor.getInt(cursor.getColumnIndex(Columns.APP_SUMMARY_TYPE_COLUMN
        .name)));
    String title = cursor.getString(cursor.getColumnIndex(Columns.APP_NAME_COLUMN.name));
    String iconAttachmentId = cursor.getString(cursor.getColumnIndex(Columns.APP_ICON_ID_COLUMN
        .name));
    // Only the description is turned from null into "". The other string columns go into the
    // builder as read.
    String description =
        nullToEmpty(cursor.getString(cursor.getColumnIndex(Columns.APP_DESCRIPTION_COLUMN.name)));
    long publicationDate = cursor.getLong(cursor.getColumnIndex(Columns.PUBLICATION_DATE_COLUMN
        .name));
    String userRoles = cursor.getString(cursor.getColumnIndex(Columns.USER_ROLES_LIST_COLUMN
        .name));
    ApplicationSummary.Builder appSummary = ApplicationSummary.newBuilder()
        .setAppFamilyId(appFamilyId)
        .setAppId(appId)
        .setType(type)
        .setTitle(title)
        .setIconAttachmentId(iconAttachmentId)
        .setDescription(description)
        .setPublicationDate(publicationDate);
    // A null roles column leaves user_roles unset. Otherwise the stored string is split by
    // DatabaseConstants.explodeList into role ids.
    if (userRoles != null) {
      appSummary.setUserRoles(RoleList.newBuilder()
          .addAllRoleId(DatabaseConstants.explodeList(userRoles)));
    }
    // buildPartial skips the proto's required-field check, so a row that lacks required fields
    // still yields a summary instead of throwing.
    return appSummary.buildPartial();
  }

  public void get(String appId, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<ApplicationSummary> callback) {
    getInternal(appId, optAsyncHelper, callback);
  }

  public ApplicationSummary get(String appId) {
    return (ApplicationSummary) getInternalSynchronous(appId);
  }

  public void get(List<String> appIds, AsyncHelper optAsyncHelper,
      final DotsSimpleCallback<List<ApplicationSummary>> callback) {
    getInternal(appIds, optAsyncHelper, callback);
  }

  public List<ApplicationSummary> get(List<String> appIds) {
    return getInternalSynchronous(appIds);
  }

  public void put(String appId, ApplicationSummary appSummary) {
    cache.put(appId, appSummary);
  }

  /**
   * Ids are collected first and cleared afterwards, so the map is not changed while its values
   * view is being walked. For example, with A1 and A3 in family F1 and A2 in F2,
   * clearAppFamily("F1") calls clear([A1, A3]). Only entries currently cached are inspected.
   */
  public void clearAppFamily(String appFamilyId) {
    List<String> appIdsToClear = Lists.newArrayList();
    for (Object appSummaryObj : cache.asMap().values()) {
      ApplicationSummary appSummary = (ApplicationSummary) appSummaryObj;
      // Proto string getters return "" when a field is unset, so this call does not see a null
      // from getAppFamilyId.
      if (appSummary.getAppFamilyId().equals(appFamilyId)) {
        appIdsToClear.add(appSummary.getAppId());
      }
    }
    clear(appIdsToClear);
  }
}
