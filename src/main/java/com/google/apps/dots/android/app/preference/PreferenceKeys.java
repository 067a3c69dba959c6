/*
 * Reads the preference key strings from the app's string resources once, when initialize is called
 * with a Context. It exposes them through the static keys instance so that code without a Context
 * can look them up. Each field is final and set once in the private constructor, so the values of
 * a given instance never change.
 */
package com.google.apps.dots.android.app.preference;

import android.content.Context;

import com.google.android.apps.currents.R;

/**
 * This class provides read-only access to preference keys defined in xml. This is
 * needed so that other classes don't need Android Context objects to obtain the
 * keys.
 */
public final class PreferenceKeys {

  /**
   * Null until initialize runs, so reading any key before then throws a NullPointerException; each
   * later call to initialize replaces this with a freshly read instance.
   */
  public static PreferenceKeys keys = null;

  public final String PREFS_SCREEN;
  public final String ACCOUNT;
  public final String WIFI_ONLY;
  public final String ABOUT;
  public final String PRIVACY_POLICY;
  public final String TERMS_OF_SERVICE;
  public final String OPEN_SOURCE_LICENSES;
  public final String FEEDBACK;
  public final String ABUSE;
  public final String STATUS_BAR;
  public final String ADDITIONAL_INFO;
  public final String PRESENTATION;
  public final String SERVER_CUSTOM;
  public final String SERVER_TYPE;
  public final String READING_POSITION_SYNC;
  public final String COUNTRY_OVERRIDE;
  public final String AUTOMATIC_DOWNLOAD;
  public final String NOTIFICATION;
  public final String CUSTOMER_SUPPORT;
  public final String COPYRIGHT;
  public final String TRANSLATION;
  public final String ENABLE_SYNC;
  public final String SYNC_ONLY_IF_CHARGING;
  public final String DEVELOPER;
  public final String USAGE_POLICY;
  public final String OFFLINE_IMAGE;
  public final String SHOW_READ_POSTS;
  public final String SHOW_PICK_OF_THE_WEEK;

  /**
   * Each field is assigned from its own string resource through context.getString. Adding a key
   * means adding both a final field and its assignment here, or the class will not compile.
   */
  private PreferenceKeys(Context context) {
    PREFS_SCREEN = context.getString(R.string.preference_screen_key);
    ACCOUNT = context.getString(R.string.account_preference_key);
    WIFI_ONLY = context.getString(R.string.wifi_only_preference_key);
    ABOUT = context.getString(R.string.about_preference_key);
    PRIVACY_POLICY = context.getString(R.string.privacy_policy_preference_key);
    TERMS_OF_SERVICE = context.getString(R.string.terms_of_service_preference_key);
    OPEN_SOURCE_LICENSES = context.getString(R.string.open_source_licenses_preference_key);
    FEEDBACK = context.getString(R.string.feedback_preference_key);
    ABUSE = context.getString(R.string.abuse_preference_key);
    STATUS_BAR = context.getString(R.string.status_bar_preference_key);
    // ADDITIONAL_INFO and PRESENTATION come from category key resources rather than from single
    // preference keys.
    ADDITIONAL_INFO = context.getString(R.string.additional_info_preference_category_key);
    PRESENTATION = context.getString(R.string.presentation_preference_category_key);
    SERVER_CUSTOM = context.getString(R.string.server_custom_key);
    SERVER_TYPE = context.getString(R.string.server_type_key);
    READING_POSITION_SYNC = context.getString(R.string.reading_position_sync_preference_key);
    COUNTRY_OVERRIDE = context.getString(R.string.country_override_key);
    AUTOMATIC_DOWNLOAD = context.getString(R.string.automatically_download_preference_key);
    NOTIFICATION = context.getString(R.string.notification_preference_key);
    CUSTOMER_SUPPORT = context.getString(R.string.customer_support_preference_key);
    COPYRIGHT = context.getString(R.string.copyright_preference_key);
    TRANSLATION = context.getString(R.string.translation_preference_key);
    ENABLE_SYNC = context.getString(R.string.enable_sync_preference_key);
    // Some field names differ from their resource names: SYNC_ONLY_IF_CHARGING reads the
    // only-if-charging key, AUTOMATIC_DOWNLOAD reads the automatically-download key, and
    // OFFLINE_IMAGE further down reads the include-images key.
    SYNC_ONLY_IF_CHARGING = context.getString(R.string.only_if_charging_preference_key);
    DEVELOPER = context.getString(R.string.developer_preference_key);
    USAGE_POLICY = context.getString(R.string.usage_policy_preference_key);
    OFFLINE_IMAGE = context.getString(R.string.include_images_preference_key);
    SHOW_READ_POSTS = context.getString(R.string.show_read_posts_preference_key);
    SHOW_PICK_OF_THE_WEEK = context.getString(R.string.show_pick_of_the_week_preference_key);
  }

  /**
   * Must run before any use of keys; the Context is used only inside the constructor and is not
   * kept by the instance.
   */
  public static void initialize(Context context) {
    keys = new PreferenceKeys(context);
  }
}
