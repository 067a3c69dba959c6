/*
 * Picks the string resource ID for the running app variant: each getter returns the
 * magazines-specific ID when the app is the magazines variant and the general ID otherwise. All
 * getters but getAppName ask DotsDepend.isMagazines() for the variant, while getAppName derives it
 * from the given Context through AndroidUtil. The results are int resource IDs, not text.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;

/**
 * Resolve localized resources based on variant.
 */
public class ResourceResolver {

  public static int getAppName(Context context) {
    // The Context only decides the variant here; the caller still resolves the returned ID, for
    // example with Context.getString.
    return AndroidUtil.isMagazinesFromContext(context)
        ? R.string.magazines_app_name : R.string.app_name;
  }

  public static int getLongAppName() {
    return DotsDepend.isMagazines() ? R.string.magazines_long_app_name
        : R.string.long_app_name;
  }

  public static int getAccountSelectionBody() {
    return DotsDepend.isMagazines() ? R.string.magazines_account_selection_body
        : R.string.account_selection_body;
  }

  public static int getShareAppDialogTitle() {
    return DotsDepend.isMagazines() ? R.string.magazines_share_app_dialog_title
        : R.string.share_app_dialog_title;
  }

  public static int getSharedViaAppText() {
    return DotsDepend.isMagazines()
        ? R.string.magazines_shared_via_app_text : R.string.shared_via_app_text;
  }

  public static int getSharedViaAppHtml() {
    return DotsDepend.isMagazines()
        ? R.string.magazines_shared_via_app_html : R.string.shared_via_app_html;
  }

  public static int getShareAppHtml() {
    return DotsDepend.isMagazines()
        ? R.string.magazines_share_app_html : R.string.share_app_html;
  }

  public static int getShareAppText() {
    return DotsDepend.isMagazines()
        ? R.string.magazines_share_app_text : R.string.share_app_text;
  }

  public static int getThanksForInstalling() {
    return DotsDepend.isMagazines()
        ? R.string.magazines_thanks_for_installing : R.string.thanks_for_installing;
  }

  public static int getUpgradeMessage() {
    return DotsDepend.isMagazines()
        ? R.string.magazines_upgrade_required_long_message : R.string.upgrade_required_long_message;
  }

  public static int getStartOffline() {
    // Unlike the other getters, the non-magazines branch returns a currents-named string rather
    // than an unprefixed one.
    return DotsDepend.isMagazines() ? R.string.start_magazines_offline : R.string.start_currents_offline;
  }
  
  public static int getStartNetworkError() {
    // Like getStartOffline, the non-magazines branch returns a currents-named string.
    return DotsDepend.isMagazines() ? R.string.start_magazines_network_error : R.string.start_currents_network_error;
  }
}
