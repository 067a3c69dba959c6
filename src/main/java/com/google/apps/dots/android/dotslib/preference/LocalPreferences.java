/*
 * Stores app preferences as strings in one private SharedPreferences file, with typed getters and
 * setters that convert values to and from text. Every read and write first resolves the key: keys
 * outside GLOBAL_PREF_KEYS are prefixed with the current account name, which is itself read from a
 * global key. Reads go through an in-memory cache that remembers both values and absences, so a
 * key is normally read from disk once until the cache is cleared. Writes update the cache at once
 * and commit to disk either on the calling thread or on the disk task queue. Enum settings fall
 * back to defaults that depend on whether the app runs in magazines mode, and callers can register
 * listeners on resolved keys.
 */
package com.google.apps.dots.android.dotslib.preference;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Disposable;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.StrictChecker;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.apps.dots.shared.ArticleRenderSettings;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LocalPreferences {
  public static final int DEFAULT_COMMUTER_MODE_MINUTE_OF_DAY = -1;
  public static final boolean DEFAULT_SYNC_ONLY_IF_CHARGING = false;
  public static final boolean DEFAULT_SYNC_ONLY_IF_UNMETERED_NETWORK = true;

  private static final String PREFS_NAME = "CurrentsPreferences";

  /**
   * Separator placed between category strings when a list is joined into one stored value, and
   * used again to split that value when it is read back.
   */
  private static final String STRING_SET_SEPARATOR = "*&*&*@*&*&*";

  public static final String LIBRARY_CURRENT_CATEGORY = "libraryCurrentCategory";
  public static final String CURRENTS_EDITION_ENTRY_TYPE = "currentsEditionEntryType";
  public static final String CURRENTS_EDITION_APP_ID = "currentsEditionAppId";
  public static final String CURRENTS_EDITION_SECTION_ID = "currentsEditionSectionId";
  public static final String CURRENTS_EDITION_POST_ID = "currentsEditionPostId";
  public static final String CURRENTS_EDITION_PAGE_LOCATION = "currentsEditionPageLocation";
  public static final String CURRENTS_HOME_CURRENT_CATEGORY = "currentsHomeCurrentCategory";
  public static final String CURRENTS_HOME_CURRENT_APP_ID = "currentsHomeCurrentAppId";
  public static final String CURRENTS_HOME_CURRENT_APP_PAGE = "currentsHomeCurrentAppPage";
  public static final String CURRENTS_HOME_CURRENT_SECTION_ID = "currentsHomeCurrentSectionId";
  public static final String CURRENTS_HOME_CURRENT_POST_ID = "currentsHomeCurrentPostId";
  public static final String CURRENTS_LAST_ACTIVITY = "currentsLastActivity";
  public static final String CURRENTS_LOAD_LAST_ACTIVITY = "currentsLoadLastActivity";
  public static final String DB_CURRENT_VERSION = "dbCurrentVersion";
  public static final String DB_CLEANUP_VERSION = "dbVersion";

  /**
   * Keys that clearOnDbWipe removes. Each one is resolved against the current account at clearing
   * time, so only the signed-in user's copies are removed.
   */
  private static final String[] CLEAR_ON_DB_WRITE_PROPERTIES = {
    CURRENTS_LAST_ACTIVITY,
    CURRENTS_LOAD_LAST_ACTIVITY,
    CURRENTS_HOME_CURRENT_CATEGORY,
    CURRENTS_HOME_CURRENT_APP_ID,
    CURRENTS_HOME_CURRENT_APP_PAGE,
    CURRENTS_HOME_CURRENT_SECTION_ID,
    CURRENTS_HOME_CURRENT_POST_ID,
    CURRENTS_EDITION_ENTRY_TYPE,
    CURRENTS_EDITION_APP_ID,
    CURRENTS_EDITION_SECTION_ID,
    CURRENTS_EDITION_POST_ID,
    CURRENTS_EDITION_PAGE_LOCATION
  };

  /**
   * Sentinel cached for a key that was looked up and found absent. It separates "known missing"
   * from "never read" (a null from the map), so repeated misses do not go back to disk.
   */
  private static final Object NONE = new Object();

  public static final String FIRST_LAUNCH = "firstLaunch";
  public static final String FIRST_V2_LAUNCH = "firstV2Launch";
  public static final String NEEDS_SYNC = "needsSync";
  public static final String DB_TYPE_SQLITE = "sqlite";
  public static final String PREF_AVAILABLE_BREAKING_STORY_CATEGORY =
      "availableBreakingStoryCategories";
  public static final String PREF_DEFAULT_SYNC_INTERVAL = "defaultSyncInterval";
  public static final String PREF_DB_TYPE = "dbType";
  public static final String PREF_INITIAL_ARCHIVE_MODE = "initialArchiveMode";
  public static final String PREF_KEY_SYNC_IMAGES_MODE = "syncImagesMode";
  public static final String PREF_KEY_ACCOUNT = "account";
  public static final String PREF_KEY_HAS_APP_LAUNCHED = "hasAppLaunched";
  public static final String PREF_KEY_AUTH_TOKEN = "authToken";
  public static final String PREF_KEY_ENTRY_FONT_SIZE = "entryFontSize";
  public static final String PREF_KEY_SHOW_READ_POSTS = "showReadPosts";
  public static final String ARTICLE_FONT_COLOR = "articleFontColor";
  public static final String ARTICLE_FONT_FAMILY = "articleFontFamily";
  public static final String ARTICLE_FONT_SIZE = "articleFontSize";
  public static final String ARTICLE_LINE_HEIGHT = "articleLineHeight";
  public static final String ARTICLE_MARGIN_OUTER = "articleMarginOuter";
  public static final String ARTICLE_MARGIN_INNER = "articleMarginInner";
  public static final String ARTICLE_MARGIN_TOP = "articleMarginTop";
  public static final String PREF_KEY_SHOW_PICK_OF_THE_WEEK = "showPickOfTheWeek";
  public static final String PREF_PREFERRED_LANGUAGE = "preferredLanguage";
  public static final String PREF_SHOW_TRANSLATE_TOOLTIP_FOR_APP = "showTranslateTooltipFor";
  public static final String AUTO_BOUNCE = "autoBounce";
  public static final String PREF_READING_POSITION_SYNC = "readingPositionSync";
  public static final String PREF_WARNED_ABOUT_OFFLINE_IMAGES = "warnedOfflineImages";
  public static final String PREF_SHOW_ARCHIVED_MAGAZINES = "showArchivedMagazines";
  public static final String PREF_MAGAZINES_HOME_SHOW_RECENT = "magazinesHomeShowRecent";
  public static final String PREF_KEY_STATUS_BAR = "showStatusBar";
  public static final String PREF_CONTENT_DOWNLOAD_MODE = "contentDownloadMode";
  public static final String PREF_SYNC_ENABLED = "syncEnabled";
  public static final String PREF_NOTIFICATION_MODE = "notificationMode";
  public static final String PREF_LAST_NOTIFICATION_TIME = "lastNotificationTime";
  public static final String PREF_C2DM_REGID = "c2dmRegistrationId";
  public static final String PREF_SERVER_TYPE = "serverType";
  public static final String PREF_SERVER_CUSTOM = "serverCustom";
  public static final String PREF_COUNTRY_OVERRIDE = "countryOverride";
  public static final String SHOW_ACCOUNT_SELECTION = "showAccountSelection";
  public static final String PREF_SYNC_ONLY_IF_CHARGING = "syncOnlyIfCharging";
  public static final String PREF_SYNC_ONLY_IF_UNMETERED_NETWORK = "syncOnlyIfUnmeteredNetwork";
  public static final ImageSyncMode DEFAULT_IMAGE_SYNC_MODE = ImageSyncMode.SYNC_REQUIRED_IMAGES;
  public static final String CLEAR_DATA_ON_RESTART = "clearDataOnRestart";
  public static final String LAST_USED_TIME = "lastUsedTime";

  // TODO: This needs to be namespaced by the current account before being used with
  // user-specific values.
  public static final String STARTUP_APP_FAMILY_ID = "startupAppFamilyId";

  public static final String STARTUP_POST_ID = "startupPostId";

  // Keys stored without the account prefix.
  private static final Set<String> GLOBAL_PREF_KEYS =
      new ImmutableSet.Builder<String>()
          .add(PREF_KEY_ACCOUNT)
          .add(SHOW_ACCOUNT_SELECTION)
          .add(STARTUP_APP_FAMILY_ID)
          .add(STARTUP_POST_ID)
          .add(PREF_C2DM_REGID)
          .build();

  /**
   * With secondsForHours, this works out to 1 * 3600 = 3600 seconds; the magazines value below is
   * 3 * 3600 = 10800 seconds.
   */
  private static final int DEFAULT_SYNC_INTERVAL_CURRENTS = secondsForHours(1);
  private static final int DEFAULT_SYNC_INTERVAL_MAGAZINES = secondsForHours(3);

  public static final DatabaseConstants.ArchiveMode DEFAULT_INITIAL_ARCHIVE_MODE_MAGAZINES =
      DatabaseConstants.ArchiveMode.DONT_DOWNLOAD;
  public static final DatabaseConstants.ArchiveMode DEFAULT_INITIAL_ARCHIVE_MODE_CURRENTS =
      DatabaseConstants.ArchiveMode.PINNED;

  public static final ContentDownloadMode DEFAULT_CONTENT_DOWNLOAD_MODE_CURRENTS =
      ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS;
  public static final ContentDownloadMode DEFAULT_CONTENT_DOWNLOAD_MODE_MAGAZINES =
      ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY;

  public static final NotificationMode DEFAULT_NOTIFICATION_MODE_CURRENTS =
      NotificationMode.NOTIFICATIONS_ENABLED;
  public static final NotificationMode DEFAULT_NOTIFICATION_MODE_MAGAZINES =
      NotificationMode.NOTIFICATIONS_DISABLED;

  public static final String FONT_SIZE_SMALL = "small";
  public static final String FONT_SIZE_MEDIUM = "medium";

  public static final String FONT_SIZE_LARGE = "large";

  private final Context appContext;
  private final SharedPreferences sharedPrefs;
  private final AndroidUtil util;
  private final StrictChecker strictChecker;
  private final Map<String, Object> prefCache;
  private final Handler handler;

  public LocalPreferences(Context context, AndroidUtil util, StrictChecker strictChecker) {
    // The application context is kept instead of the given one, so this object does not hold on to
    // a short-lived context such as an activity.
    this.appContext = context.getApplicationContext();
    // Main-thread handler that registerListener uses to move change callbacks off background
    // threads.
    this.handler = new Handler(context.getMainLooper());
    sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Thread-safe cache of preference values; missing values are cached as NONE.
    prefCache = new MapMaker().concurrencyLevel(3).makeMap();
    this.util = util;
    this.strictChecker = strictChecker;
  }

  /**
   * Drops every cached value and absence. The next getString for each key reads SharedPreferences
   * again. Disk contents are not touched.
   */
  public void clearCache() {
    prefCache.clear();
  }

  private boolean isMagazines() {
    return DotsDepend.isMagazines();
  }

  public String getString(String prefKey, String defaultValue) {
    // MoreObjects.firstNonNull throws NullPointerException when both arguments are null, so
    // defaultValue must be non-null whenever the key may be missing.
    return MoreObjects.firstNonNull(getString(prefKey), defaultValue);
  }

  public boolean getBoolean(String prefKey, boolean defaultValue) {
    String stringValue = getString(prefKey);
    // Boolean.parseBoolean is true only for "true" in any letter case. Any other stored text gives
    // false, not defaultValue; the default applies only when the key is absent.
    return stringValue != null ? Boolean.parseBoolean(stringValue) : defaultValue;
  }

  public void setBoolean(String prefKey, boolean value) {
    setBoolean(prefKey, value, true);
  }

  public void setBoolean(String prefKey, boolean value, boolean executeAsync) {
    setString(prefKey, Boolean.toString(value), executeAsync);
  }

  public int getInt(String prefKey, int defaultValue) {
    String stringValue = getString(prefKey);
    // A stored value that is not a decimal int makes Integer.parseInt throw NumberFormatException.
    // The default is used only when nothing is stored.
    return stringValue != null ? Integer.parseInt(stringValue) : defaultValue;
  }

  public void setInt(String prefKey, int value) {
    setInt(prefKey, value, true);
  }

  public void setInt(String prefKey, int value, boolean executeAsync) {
    setString(prefKey, Integer.toString(value), executeAsync);
  }

  public long getLong(String prefKey, long defaultValue) {
    String stringValue = getString(prefKey);
    return stringValue != null ? Long.parseLong(stringValue) : defaultValue;
  }

  public void setLong(String prefKey, long value) {
    // Always uses the asynchronous path; there is no synchronous variant for longs or floats.
    setString(prefKey, Long.toString(value));
  }

  public float getFloat(String prefKey, float defaultValue) {
    String stringValue = getString(prefKey);
    return stringValue != null ? Float.parseFloat(stringValue) : defaultValue;
  }

  public void setFloat(String prefKey, float value) {
    setString(prefKey, Float.toString(value));
  }

  /**
   * Resolves the key, then checks the cache. On a cache miss it reads from disk inside a
   * StrictChecker PREFS_READ bracket and caches either the string or NONE. A cached NONE returns
   * null without touching disk.
   */
  public String getString(String prefKey) {
    boolean globalPref = GLOBAL_PREF_KEYS.contains(prefKey);
    // This repeats getActualKey. For a non-global key it also calls getString for the account key,
    // which is global, so the lookup does not recurse further.
    String key = globalPref ? prefKey : getUserKey(prefKey);
    Object maybeNone = prefCache.get(key);
    String result = null;
    if (maybeNone == null) {
      strictChecker.start(StrictChecker.IOType.PREFS_READ);
      result = sharedPrefs.getString(key, null);
      strictChecker.finish();
      // Two threads that miss at the same moment may both read from disk. Both store the same
      // result, so the cache stays consistent.
      prefCache.put(key, result != null ? result : NONE);
    } else if (maybeNone != NONE) {
      result = (String) maybeNone;
    }
    return result;
  }

  public void setString(final String prefKey, String value) {
    setString(prefKey, value, true);
  }

  /**
   * The cache is updated before the write is queued, so reads through this object see the new
   * value at once even when the disk write is asynchronous. A null value is cached as a miss and
   * removes the key from SharedPreferences.
   */
  public void setString(final String prefKey, final String value, boolean executeAsync) {
    // The key is resolved now, against the account current at call time, and captured by the
    // runnable. An account change before an async write runs does not redirect it.
    final String key = getActualKey(prefKey);
    if (value == null) {
      prefCache.put(key, NONE);
    } else {
      prefCache.put(key, value);
    }
    Runnable writeRunnable = new Runnable() {
      @Override
      public void run() {
        // A null value removes the key instead of storing an empty string, which matches the NONE
        // entry cached above.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (value != null) {
          editor.putString(key, value);
        } else {
          editor.remove(key);
        }
        strictChecker.start(StrictChecker.IOType.PREFS_WRITE);
        editor.commit();
        strictChecker.finish();
      }
    };
    if (executeAsync) {
      // Runs on the DISK queue, so the commit happens off the calling thread. SharedPreferences
      // change listeners fire only once this commit happens, which is after the cache already
      // shows the value.
      QueueTask.make(DotsAsyncTask.Queue.DISK, writeRunnable).execute();
    } else {
      // Synchronous path: commit() blocks until the value is written, so it is on disk when
      // setString returns.
      writeRunnable.run();
    }
  }

  private String getActualKey(String prefKey) {
    boolean globalPref = GLOBAL_PREF_KEYS.contains(prefKey);
    String key = globalPref ? prefKey : getUserKey(prefKey);
    return key;
  }

  /**
   * For example, account "a@x" and key "foo" give "a@x_foo". With no account set, the bare key is
   * used, so those values are shared by all signed-out use.
   */
  private String getUserKey(String key) {
    String account = getAccountName();
    return account != null ? account + "_" + key : key;
  }

  /**
   * Reverses getUserKey only for the current account. With account "a@x", "a@x_foo" becomes "foo",
   * while "b@y_foo" or any key without a prefix comes back unchanged.
   */
  public String getGlobalKeyFromUserKey(String userKey) {
    String result = userKey;
    String account = getAccountName();
    if (account != null && userKey.startsWith(account + "_")) {
      result = userKey.substring(account.length() + 1);
    }
    return result;
  }

  public boolean getHasAppLaunched() {
    return getBoolean(PREF_KEY_HAS_APP_LAUNCHED, false);
  }

  private String getAccountName() {
    // PREF_KEY_ACCOUNT is in GLOBAL_PREF_KEYS, so this read is never prefixed. That lets every
    // other key be resolved from it.
    String account = getString(PREF_KEY_ACCOUNT);
    return account;
  }

  public Account getAccount() {
    String accountName = getAccountName();
    if (accountName != null) {
      // Builds an Account with the account-type string shown, using the stored name. Returns null
      // when no account is saved.
      return new Account(accountName, "com.google");
    }
    return null;
  }

  public String getAccountHash() {
    Account account = getAccount();
    String accountHash = "shared";
    if (account != null) {
      // The decimal String.hashCode of the name, which may be negative. For example, "ab" gives 97
      // * 31 + 98 = 3105. Without an account the fixed "shared" is returned instead.
      accountHash = String.valueOf(account.name.hashCode());
    }
    return accountHash;
  }

  public void setAccount(Account account) {
    // A null account removes the stored name. All later non-global keys then resolve to their
    // unprefixed forms.
    setString(PREF_KEY_ACCOUNT, account != null ? account.name : null);
  }

  public String getAuthToken() {
    return getString(PREF_KEY_AUTH_TOKEN);
  }

  public void setAuthToken(String authToken) {
    setString(PREF_KEY_AUTH_TOKEN, authToken);
  }

  public String getStartupAppFamilyId() {
    String startupAppFamilyId = getString(STARTUP_APP_FAMILY_ID);
    // A stored value that does not contain an app-family object id is treated as absent. The bad
    // value stays on disk, but callers get null.
    if (startupAppFamilyId != null &&
        ObjectId.tryFindIdOfType(startupAppFamilyId,
            DotsShared.ObjectIdProto.Type.APP_FAMILY) == null) {
      // Reset malformed values.
      startupAppFamilyId = null;
    }
    return startupAppFamilyId;
  }

  public String getStartupPostId() {
    String startupPostId = getString(STARTUP_POST_ID);
    // Same filtering as getStartupAppFamilyId, but for post ids, using ObjectId.findIdOfType.
    if (startupPostId != null &&
        ObjectId.findIdOfType(startupPostId, DotsShared.ObjectIdProto.Type.POST) == null) {
      // Reset malformed values.
      startupPostId = null;
    }
    return startupPostId;
  }

  public boolean getFirstLaunch() {
    return getBoolean(FIRST_LAUNCH, true);
  }

  public boolean getNeedsSync() {
    // Defaults to true, so a user with nothing stored is reported as needing a sync.
    return getBoolean(NEEDS_SYNC, true);
  }

  public String getDefaultEntryFontSize() {
    return FONT_SIZE_MEDIUM;
  }

  public String getEntryFontSizeString() {
    String fontSize = getString(PREF_KEY_ENTRY_FONT_SIZE);
    if (fontSize == null) {
      fontSize = getDefaultEntryFontSize();
    }
    return fontSize;
  }

  public ArticleRenderSettings.FontSize getEntryFontSize() {
    String fontSize = getEntryFontSizeString();
    // Only exact "small" and "large" match. Any other stored string, including differently cased
    // text, maps to MEDIUM.
    return fontSize.equals(FONT_SIZE_SMALL) ? ArticleRenderSettings.FontSize.SMALL
        : fontSize.equals(FONT_SIZE_LARGE) ? ArticleRenderSettings.FontSize.LARGE
        : ArticleRenderSettings.FontSize.MEDIUM;
  }

  public void setEntryFontSize(String fontSize) {
    setString(PREF_KEY_ENTRY_FONT_SIZE, fontSize);
  }

  public String getDefaultArticleMarginTop() {
    // Phones get 40px and every other device category gets 60px. The two margin defaults below
    // follow the same phone/other split.
    return util.getDeviceCategory() == DeviceCategory.PHONE ? "40px" : "60px";
  }

  public String getDefaultArticleMarginOuter() {
    return util.getDeviceCategory() == DeviceCategory.PHONE ? "22px" : "60px";
  }

  public String getDefaultArticleMarginInner() {
    return util.getDeviceCategory() == DeviceCategory.PHONE ? "30px" : "45px";
  }

  public String getDefaultPreferredLanguage() {
    return Translation.getDefault().toLanguageCode();
  }

  public void setSyncEnabled(boolean enabled) {
    // setBoolean updates the cache before any disk work. updatePeriodicSync receives this object,
    // so reads through it already see the new flag even if the write task has not run.
    setBoolean(PREF_SYNC_ENABLED, enabled);
    new QueueTask(DotsAsyncTask.Queue.DISK) {
      @Override
      public void doInBackground() {
        DotsSyncService.updatePeriodicSync(appContext, LocalPreferences.this);
      }
    }.execute();
  }

  public boolean getSyncEnabled() {
    return getBoolean(PREF_SYNC_ENABLED, true);
  }

  public void setShowReadPosts(boolean enabled) {
    setBoolean(PREF_KEY_SHOW_READ_POSTS, enabled);
  }

  public boolean getShowReadPosts() {
    return getBoolean(PREF_KEY_SHOW_READ_POSTS, true);
  }

  public void setShowPickOfTheWeek(boolean enabled) {
    setBoolean(PREF_KEY_SHOW_PICK_OF_THE_WEEK, enabled);
  }

  public boolean getShowPickOfTheWeek() {
    return getBoolean(PREF_KEY_SHOW_PICK_OF_THE_WEEK, true);
  }

  public boolean autoBounceIsEnabled() {
    return getBoolean(AUTO_BOUNCE, true);
  }

  public void disableAutoBounce() {
    setBoolean(AUTO_BOUNCE, false);
  }

  public void setReadingPositionSync(boolean enabled) {
    setBoolean(PREF_READING_POSITION_SYNC, enabled);
  }

  public boolean useReadingPositionSync() {
    return getBoolean(PREF_READING_POSITION_SYNC, false);
  }

  public boolean shouldWarnAboutOfflineImages() {
    return getBoolean(PREF_WARNED_ABOUT_OFFLINE_IMAGES, true);
  }

  public void setWarnAboutOfflineImages(boolean shouldWarn) {
    setBoolean(PREF_WARNED_ABOUT_OFFLINE_IMAGES, shouldWarn);
  }

  public void setShouldShowStatusBar(boolean shouldShowStatusBar) {
    setBoolean(PREF_KEY_STATUS_BAR, shouldShowStatusBar);
  }

  public boolean getShouldShowStatusBar() {
    // Outside magazines mode the status bar is always reported as shown, whatever is stored.
    return isMagazines() ? getBoolean(PREF_KEY_STATUS_BAR, false) : true;
  }

  public void setShowArchivedMagazines(boolean showArchivedMagazines) {
    setBoolean(PREF_SHOW_ARCHIVED_MAGAZINES, showArchivedMagazines);
  }

  public boolean getShowArchivedMagazines() {
    return getBoolean(PREF_SHOW_ARCHIVED_MAGAZINES, false);
  }

  public void setMagazinesHomeShowRecent(boolean showRecent) {
    setBoolean(PREF_MAGAZINES_HOME_SHOW_RECENT, showRecent);
  }

  public boolean getMagazinesHomeShowRecent() {
    // The default is false when blind-accessibility support is on and true otherwise. A stored
    // value overrides it either way.
    return getBoolean(PREF_MAGAZINES_HOME_SHOW_RECENT, !util.isBlindAccessibilityEnabled());
  }

  public static int secondsForHours(int hours) {
    // Hours to seconds, for example 3 -> 10800.
    return hours * 3600;
  }

  public int getDefaultSyncFrequencySeconds() {
    return getInt(PREF_DEFAULT_SYNC_INTERVAL,
        isMagazines() ? DEFAULT_SYNC_INTERVAL_MAGAZINES : DEFAULT_SYNC_INTERVAL_CURRENTS);
  }

  public void setDefaultSyncFrequencySeconds(int seconds) {
    setInt(PREF_DEFAULT_SYNC_INTERVAL, seconds);
  }

  public static int hoursForSeconds(long seconds) {
    // Integer division truncates toward zero. For example, 7199 seconds gives 7199000 / 3600000 =
    // 1 hour, and 10800 seconds gives 3.
    return (int) (1000L * seconds / 3600000L);
  }

  public boolean getSyncOnlyIfCharging() {
    return getBoolean(PREF_SYNC_ONLY_IF_CHARGING, DEFAULT_SYNC_ONLY_IF_CHARGING);
  }

  public void setSyncOnlyIfCharging(boolean value) {
    setBoolean(PREF_SYNC_ONLY_IF_CHARGING, value);
  }

  public boolean getSyncOnlyIfUnmeteredNetwork() {
    return getBoolean(PREF_SYNC_ONLY_IF_UNMETERED_NETWORK, DEFAULT_SYNC_ONLY_IF_UNMETERED_NETWORK);
  }

  public void setSyncOnlyIfUnmeteredNetwork(boolean value) {
    setBoolean(PREF_SYNC_ONLY_IF_UNMETERED_NETWORK, value);
  }

  public enum ImageSyncMode {
    SYNC_REQUIRED_IMAGES, SYNC_ALL_IMAGES
  }

  /**
   * The key is the prefix with appId appended directly, for example "syncImagesMode" + "42" ->
   * "syncImagesMode42", then account-prefixed as usual. A stored name that is not an ImageSyncMode
   * constant makes valueOf throw IllegalArgumentException.
   */
  public ImageSyncMode getImageSyncMode(final String appId) {
    return ImageSyncMode.valueOf(
        getString(PREF_KEY_SYNC_IMAGES_MODE + appId, DEFAULT_IMAGE_SYNC_MODE.toString()));
  }

  public void setImageSyncMode(final String appId, final ImageSyncMode imageSyncMode) {
    String prefKey = PREF_KEY_SYNC_IMAGES_MODE + appId;
    // The default mode is stored as a removal, not a value, so only non-default choices take up
    // keys. Reads fall back to DEFAULT_IMAGE_SYNC_MODE.
    if (imageSyncMode == DEFAULT_IMAGE_SYNC_MODE) {
      setString(prefKey, null);
    } else {
      setString(prefKey, imageSyncMode.toString());
    }
  }

  public void setPreferredLanguage(String languageCode) {
    setString(PREF_PREFERRED_LANGUAGE, languageCode);
  }

  public String getPreferredLanguage() {
    String value = getString(PREF_PREFERRED_LANGUAGE);
    if (value == null) {
      value = getDefaultPreferredLanguage();
    }
    return value;
  }

  public DatabaseConstants.ArchiveMode getInitialArchiveMode() {
    // tryParse returns the mode-dependent default when nothing valid is stored: DONT_DOWNLOAD for
    // magazines, PINNED otherwise.
    return tryParse(getString(PREF_INITIAL_ARCHIVE_MODE),
        isMagazines() ? DEFAULT_INITIAL_ARCHIVE_MODE_MAGAZINES : DEFAULT_INITIAL_ARCHIVE_MODE_CURRENTS);
  }

  public void setInitialArchiveMode(DatabaseConstants.ArchiveMode value) {
    // The analytics event is sent before the value is saved. The stored text is the enum name,
    // which tryParse reads back.
    trackPreference(PREF_INITIAL_ARCHIVE_MODE, value.name());
    setString(PREF_INITIAL_ARCHIVE_MODE, value.name());
  }

  public ContentDownloadMode getContentDownloadMode() {
    return tryParse(getString(PREF_CONTENT_DOWNLOAD_MODE),
        isMagazines() ? DEFAULT_CONTENT_DOWNLOAD_MODE_MAGAZINES
            : DEFAULT_CONTENT_DOWNLOAD_MODE_CURRENTS);
  }

  public void setContentDownloadMode(ContentDownloadMode value) {
    trackPreference(PREF_CONTENT_DOWNLOAD_MODE, value.name());
    setString(PREF_CONTENT_DOWNLOAD_MODE, value.name());
  }

  public NotificationMode getNotificationMode() {
    NotificationMode defaultMode = DEFAULT_NOTIFICATION_MODE_CURRENTS;
    if (isMagazines()) {
      // Only in magazines mode does the default depend on the account. A name ending with the
      // suffix checked here defaults to enabled, and any other name, or no account (nullToEmpty
      // turns null into ""), defaults to disabled.
      if (Strings.nullToEmpty(getAccountName()).endsWith("google.com")) {
        defaultMode = NotificationMode.NOTIFICATIONS_ENABLED;
      } else {
        defaultMode = DEFAULT_NOTIFICATION_MODE_MAGAZINES;
      }
    }
    return tryParse(getString(PREF_NOTIFICATION_MODE), defaultMode);
  }

  public void setNotificationMode(NotificationMode value) {
    trackPreference(PREF_NOTIFICATION_MODE, value.name());
    setString(PREF_NOTIFICATION_MODE, value.name());
  }

  public void setShowTranslateTooltipForApp(String appId, boolean value) {
    setBoolean(makeTranslateTooltipKey(appId), value);
  }

  public boolean getShowTranslateTooltipForApp(String appId) {
    return getBoolean(makeTranslateTooltipKey(appId), true);
  }

  public void clearC2dmRegistrationId() {
    // PREF_C2DM_REGID is global, so this removes the one shared registration id rather than a
    // per-account copy.
    setString(PREF_C2DM_REGID, null);
  }

  public void setC2dmRegistrationId(String id) {
    setString(PREF_C2DM_REGID, id);
  }

  public String getC2dmRegistrationId() {
    return getString(PREF_C2DM_REGID);
  }

  private String makeTranslateTooltipKey(String appId) {
    // For example, appId "7" gives "showTranslateTooltipFor_7" before the account prefix is added.
    return PREF_SHOW_TRANSLATE_TOOLTIP_FOR_APP + "_" + appId;
  }

  private void trackPreference(final String key, final String value) {
    // The event is supplied through a provider, so building it is left to DotsActivity.track.
    DotsActivity.track(null, new AnalyticsEventBuilder.AnalyticsEventProvider() {
      @Override
      public DotsShared.AnalyticsEvent get() {
        return AnalyticsEventBuilder.preferenceAnalyticsEvent(key, value).build();
      }
    });
  }

  /**
   * Returns defaultValue for null, empty, or unknown names. Otherwise it looks the name up in the
   * enum class of defaultValue, so defaultValue must be non-null.
   */
  private static <E extends Enum<E>> E tryParse(String prefValue, E defaultValue) {
    if (!Strings.isNullOrEmpty(prefValue)) {
      try {
        // The raw Class cast lets Enum.valueOf accept the runtime class of defaultValue, which the
        // generic signature cannot express.
        @SuppressWarnings({"rawtypes", "unchecked"}) E value =
            (E) Enum.valueOf((Class) defaultValue.getClass(), prefValue);
        defaultValue = value;
      } catch (IllegalArgumentException e) {
        // Ignore illegal preferences.
      }
    }
    return defaultValue;
  }

  public SharedPreferences getSharedPreferences() {
    return sharedPrefs;
  }

  /**
   * Registers the listener for the provided prefs, returning a Disposable that unregisters the
   * listener, or null when there is no listener or no keys. Updates are delivered on the main
   * thread.
   */
  public Disposable registerListener(final Runnable onChanged, final String... prefKeys) {
    final Disposable o;
    final SharedPreferences.OnSharedPreferenceChangeListener listener;
    // Returns null, with nothing registered, when onChanged is null or no keys are given. Callers
    // must handle the null result.
    if (prefKeys != null && prefKeys.length != 0 && onChanged != null) {
      final Set<String> actualKeys = Sets.newHashSetWithExpectedSize(prefKeys.length);
      for (String prefKey : prefKeys) {
        // Keys are resolved once, against the account current now. If the account changes later,
        // this listener still watches the old account's keys.
        actualKeys.add(getActualKey(prefKey));
      }
      listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          if (actualKeys.contains(key)) {
            // Callbacks already on the main thread run directly; those from other threads, such as
            // commits on the DISK queue, are posted to the main looper.
            if (AndroidUtil.isMainThread(appContext)) {
              onChanged.run();
            } else {
              handler.post(onChanged);
            }
          }
        }
      };
      // SharedPreferences keeps only a weak reference to registered listeners. The returned
      // Disposable holds the listener, so callers need to keep it to keep receiving updates.
      sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
      o = new Disposable() {
        @Override
        public void dispose() {
          sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
      };
    } else {
      o = null;
    }
    return o;
  }

  public void setLastNotificationTimeAsNow() {
    setLastNotificationTime(System.currentTimeMillis());
  }

  public void setLastNotificationTime(long time) {
    setLong(PREF_LAST_NOTIFICATION_TIME, time);
  }

  public long getLastNotificationTime() {
    String time = getString(PREF_LAST_NOTIFICATION_TIME);
    // A missing or empty value reads as 0, the epoch. Text that is not a number still makes
    // Long.valueOf throw NumberFormatException.
    if (Strings.isNullOrEmpty(time)) {
      time = "0";
    }
    return Long.valueOf(time);
  }

  public void setAvailableBreakingStoryCategories(List<DotsShared.Category> categoryList) {

    // Store the given categories joined into a single string
    if (categoryList != null && !categoryList.isEmpty()) {
      setString(
          PREF_AVAILABLE_BREAKING_STORY_CATEGORY,
          Joiner.on(STRING_SET_SEPARATOR).join(categoryList));
    }
  }

  public Set<DotsCategory> getAvailableBreakingStoryCategories() {
    Set<DotsCategory> categories = Sets.newLinkedHashSet();
    String categoryString = getString(PREF_AVAILABLE_BREAKING_STORY_CATEGORY);
    if (!Strings.isNullOrEmpty(categoryString)) {
      Set<String> categoryStrings =
          Sets.newLinkedHashSet(Splitter.on(STRING_SET_SEPARATOR).split(categoryString));
      for (String category : categoryStrings) {
        if (!Strings.isNullOrEmpty(category)) {
          // Empty pieces, as from separators next to each other, are skipped. A piece that is not
          // a DotsCategory name makes valueOf throw IllegalArgumentException.
          categories.add(DotsCategory.valueOf(category));
        }
      }
    }
    return categories;
  }

  public enum NotificationMode {
    NOTIFICATIONS_DISABLED, NOTIFICATIONS_ENABLED
  }

  public enum ContentDownloadMode {
    DOWNLOAD_CONTENT_ALWAYS, DOWNLOAD_CONTENT_UNMETERED_ONLY
  }

  public String getServerType() {
    return getString(PREF_SERVER_TYPE,
        appContext.getResources().getString(R.string.default_environment));
  }

  public String getCustomServer() {
    return getString(PREF_SERVER_CUSTOM, "");
  }

  public String getCountryOverride() {
    return getString(PREF_COUNTRY_OVERRIDE, "");
  }

  public void setCountryOverride(String countryOverride) {
    setString( PREF_COUNTRY_OVERRIDE, countryOverride);
  }

  public void setServerType(String serverType) {
    setString(PREF_SERVER_TYPE, serverType);
  }

  public void setCustomServer(String server) {
    setString(PREF_SERVER_CUSTOM, server);
  }

  public void makeLastActivity(DotsActivity activity) {
    // Stores the fully qualified class name of the activity, for example for a later reload
    // decided by shouldLoadLastActivity.
    setString(CURRENTS_LAST_ACTIVITY, activity.getClass().getName());
  }

  public void setLoadLastActivity(boolean load) {
    setBoolean(CURRENTS_LOAD_LAST_ACTIVITY, load);
  }

  public boolean shouldLoadLastActivity() {
    return getBoolean(CURRENTS_LOAD_LAST_ACTIVITY, false);
  }

  public DotsCategory getLastLibraryManagementCategory() {
    // The category is stored as its ordinal and defaults to FEATURED's ordinal. A stored number
    // outside the values() range throws ArrayIndexOutOfBoundsException.
    return DotsCategory.values()[getInt(LIBRARY_CURRENT_CATEGORY,
        DotsCategory.FEATURED.ordinal())];
  }

  public void clearOnDbWipe() {
    for (String property : CLEAR_ON_DB_WRITE_PROPERTIES) {
      // Each removal shows in the cache right away, but reaches disk as a separate queued async
      // write.
      setString(property, null);
    }
  }

  public void setClearDataOnRestart(boolean value) {
    // executeAsync is false, so the commit runs on the calling thread and the flag is on disk
    // before this method returns.
    setBoolean(CLEAR_DATA_ON_RESTART, value, false);
  }

  public boolean getClearDataOnRestart() {
    return getBoolean(CLEAR_DATA_ON_RESTART, false);
  }

  public void deleteAllPreferences() {
    SharedPreferences.Editor editor = sharedPrefs.edit();
    // Clears every key in the file, global ones included, so the account is removed too and later
    // keys resolve without a prefix.
    editor.clear();
    editor.commit();
    // The cache is cleared after the synchronous commit, so the next reads reload from the
    // now-empty file instead of returning stale cached values.
    prefCache.clear();
  }
}
