/*
 * Picks string resource IDs for whichever app variant is running. Every method asks
 * AndroidUtil.isMagazinesFromContext on each call. It returns the magazines resource when that is
 * true and the default resource otherwise.
 */
package com.google.apps.dots.android.app.util;

import android.content.Context;

import com.google.android.apps.currents.R;

/**
 * A simple class to ease the selection of resources based on the app being run.
 */
public class ResourceResolver {

  /**
   * Returns a resource ID, not text; callers resolve it through the context's resources.
   */
  public static int getAddAppsTitle(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_add_apps_title : R.string.add_apps_title;
  }

  /**
   * The user agent also comes from a per-variant string resource, so the two apps identify
   * themselves differently.
   */
  public static int getUserAgent(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_user_agent : R.string.user_agent;
  }

  public static int getAppName(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_app_name : R.string.app_name;
  }

  public static int getLongAppName(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_long_app_name : R.string.long_app_name;
  }

  public static int getAccountSelectionBody(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines
        ? R.string.magazines_account_selection_body : R.string.account_selection_body;
  }

  public static int getShareAppDialogTitle(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_share_app_dialog_title : R.string.share_app_dialog_title;
  }

  public static int getSharedViaAppText(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_shared_via_app_text : R.string.shared_via_app_text;
  }

  public static int getSharedViaAppHtml(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_shared_via_app_html : R.string.shared_via_app_html;
  }

  public static int getShareAppHtml(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_share_app_html : R.string.share_app_html;
  }

  public static int getShareAppText(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_share_app_text : R.string.share_app_text;
  }

  public static int getThanksForInstalling(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_thanks_for_installing : R.string.thanks_for_installing;
  }

  public static int getUpgradeMessage(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.magazines_upgrade_required_long_message : R.string.upgrade_required_long_message;
  }

  /**
   * Unlike most methods here, the default branch is a resource named for currents, not an
   * unprefixed name.
   */
  public static int getStartOffline(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.start_magazines_offline : R.string.start_currents_offline;
  }

  /**
   * Same pattern as getStartOffline: the variants are start_magazines_network_error and
   * start_currents_network_error.
   */
  public static int getStartNetworkError(Context context) {
    boolean isMagazines = AndroidUtil.isMagazinesFromContext(context);
    return isMagazines ? R.string.start_magazines_network_error : R.string.start_currents_network_error;
  }
}
