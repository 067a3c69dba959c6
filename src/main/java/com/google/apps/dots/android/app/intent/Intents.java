/*
 * Collects the string keys and action names that the app's Intents use, so that whoever sends an
 * Intent and whoever receives it spell each key the same way; it holds constants only and has no
 * state or behaviour.
 */
package com.google.apps.dots.android.app.intent;

/**
 * Constants used in Intents
 */
public class Intents {

  // Standard Intent extras
  public static final String EXTRA_APP_ID = "appId";
  public static final String EXTRA_APP_FAMILY_ID = "appFamilyId";
  public static final String EXTRA_SECTION_ID = "sectionId";
  public static final String EXTRA_POST_ID = "postId";
  public static final String EXTRA_CATEGORY = "category";
  public static final String EXTRA_EDITION_POSITION_INDEX = "editionPositionIndex";
  public static final String EXTRA_FIRST_LAUNCH = "firstLaunch";
  public static final String EXTRA_MOVE_TASK_TO_BACK = "moveTaskToBack";
  public static final String EXTRA_SHOW_CONFIRM_DIALOG = "showConfirmDialog";
  /**
   * Unlike the short extra keys above, this key carries the app's package prefix, as do the sync
   * action and sync extras below.
   */
  public static final String EXTRA_RESULT_RECEIVER =
      "com.google.apps.dots.android.app.extra.RESULT_RECEIVER";


  // Sync Event extras
  public static final String EXTRA_SYNC_EVENT_TABLE = "syncTable";
  public static final String EXTRA_SYNC_EVENT_TABLE_CONTEXT  = "syncTableContext";
  public static final String EXTRA_SYNC_EVENT_TYPE = "syncOperation";

  // Custom sync adapter actions
  public static final String ACTION_SYNC = "com.google.apps.dots.android.app.action.SYNC";
  public static final String ACTION_SYNC_EVENT =
      "com.google.apps.dots.android.app.intent.SYNCEVENT";

  public static final String EXTRA_SYNC_URI =
      "com.google.apps.dots.android.app.extra.SYNC_URI";
  public static final String EXTRA_SYNC_STATUS_STRING =
      "com.google.apps.dots.android.app.extra.SYNC_STATUS_STRING";
  public static final String EXTRA_SYNC_ERROR_CODE =
      "com.google.apps.dots.android.app.extra.ERROR_CODE";


  /**
   * Marks which end of a sync an event reports: its start or its completion.
   */
  public enum SyncEventType {
    START, COMPLETE
  }

}
