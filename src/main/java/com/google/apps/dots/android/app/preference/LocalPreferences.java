/*
 * Wraps one private SharedPreferences file with typed getters and setters, storing every value as
 * a string and converting it on read. Reads go through an in-memory cache that also remembers
 * absent keys through a sentinel. Writes update that cache at once and then commit to disk, by
 * default on the DISK task queue. Most keys are prefixed with the account name held in the
 * "account" preference, so each account keeps its own values, while a fixed set of global keys is
 * stored unprefixed. Several defaults depend on device category or util.isMagazines(), and change
 * listeners and a bulk clear of navigation state use the same key resolution.
 */
package com.google.apps.dots.android.app.preference;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Handler;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.app.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.apps.dots.android.app.provider.DatabaseConstants.ArchiveMode;
import com.google.apps.dots.android.app.service.DotsSyncService;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Disposable;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.apps.dots.android.app.util.StrictChecker;
import com.google.apps.dots.android.app.util.StrictChecker.IOType;
import com.google.apps.dots.android.app.util.Translation;
import com.google.apps.dots.shared.ArticleRenderSettings.FontSize;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to SharedPreferences for the application.
 *
 * Account-specific keys contain the account name as a prefix separated by "_".
 *
 */
public final class LocalPreferences {

  /**
   * Keys removed by clearOnDbWipe. Each one resolves through the account prefix when the clear
   * runs, so only the current account's copies are removed. The first literal equals
   * CURRENTS_LAST_ACTIVITY.
   */
  private static final String[] clearOnDbWipeProperties = new String[] {
      "currentsLastActivity",
      LocalPreferences.CURRENTS_LOAD_LAST_ACTIVITY,

      LocalPreferences.CURRENTS_HOME_CURRENT_CATEGORY,
      LocalPreferences.CURRENTS_HOME_CURRENT_APP_ID,
      LocalPreferences.CURRENTS_HOME_CURRENT_APP_PAGE,
      LocalPreferences.CURRENTS_HOME_CURRENT_SECTION_ID,
      LocalPreferences.CURRENTS_HOME_CURRENT_POST_ID,
      LocalPreferences.CURRENTS_EDITION_ENTRY_TYPE,
      LocalPreferences.CURRENTS_EDITION_APP_ID,
      LocalPreferences.CURRENTS_EDITION_SECTION_ID,
      LocalPreferences.CURRENTS_EDITION_POST_ID,
      LocalPreferences.CURRENTS_EDITION_PAGE_LOCATION
  };
  /**
   * Name of the single private SharedPreferences file that every account's values share.
   */
  private static final String PREFS_NAME = "CurrentsPreferences";

  /**
   * Sentinel cached for keys known to be absent, so a repeated miss does not read disk again. A
   * null from the cache map instead means the key has not been looked up yet.
   */
  private static final Object NONE = new Object();
  public static final String PREF_KEY_HAS_APP_LAUNCHED = "hasAppLaunched";
  public static final String PREF_C2DM_REGID = "c2dmRegistrationId";
  public static final String PREF_KEY_SHOW_PICK_OF_THE_WEEK = "showPickOfTheWeek";
  public static final String PREF_KEY_SHOW_READ_POSTS = "showReadPosts";
  public static final String PREF_NOTIFICATION_MODE = "notificationMode";
  public static final String PREF_CONTENT_DOWNLOAD_MODE = "contentDownloadMode";
  public static final String PREF_SYNC_ENABLED = "syncEnabled";
  public static final String PREF_DEFAULT_SYNC_INTERVAL = "defaultSyncInterval";

  /**
   * Works out to 3600 seconds; the magazines default below is 10800.
   */
  private static final int DEFAULT_SYNC_INTERVAL_CURRENTS = secondsForHours(1);
  private static final int DEFAULT_SYNC_INTERVAL_MAGAZINES = secondsForHours(3);

  public static final boolean DEFAULT_SYNC_ONLY_IF_CHARGING = false;
  public static final boolean DEFAULT_SYNC_ONLY_IF_UNMETERED_NETWORK = true;
  public static final ImageSyncMode DEFAULT_IMAGE_SYNC_MODE = ImageSyncMode.SYNC_REQUIRED_IMAGES;
  public static final ArchiveMode DEFAULT_INITIAL_ARCHIVE_MODE_MAGAZINES = ArchiveMode.DONT_DOWNLOAD;
  public static final ArchiveMode DEFAULT_INITIAL_ARCHIVE_MODE_CURRENTS = ArchiveMode.PINNED;
  public static final ContentDownloadMode DEFAULT_CONTENT_DOWNLOAD_MODE_CURRENTS =
      ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS;
  public static final ContentDownloadMode DEFAULT_CONTENT_DOWNLOAD_MODE_MAGAZINES =
      ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY;
  public static final NotificationMode DEFAULT_NOTIFICATION_MODE_CURRENTS =
      NotificationMode.NOTIFICATIONS_ENABLED;
  public static final NotificationMode DEFAULT_NOTIFICATION_MODE_MAGAZINES =
      NotificationMode.NOTIFICATIONS_DISABLED;

  public static final String PREF_PREFERRED_LANGUAGE = "preferredLanguage";
  public static final String PREF_INITIAL_ARCHIVE_MODE = "initialArchiveMode";
  public static final String DB_CURRENT_VERSION = "dbCurrentVersion";
  public static final String DB_CLEANUP_VERSION = "dbVersion";

  public static final String PREF_WARNED_ABOUT_OFFLINE_IMAGES = "warnedOfflineImages";
  public static final String PREF_COUNTRY_OVERRIDE = "countryOverride";
  public static final String PREF_LAST_NOTIFICATION_TIME = "lastNotificationTime";
  /**
   * Joins the breaking-story category list into one stored string and splits it again on read; a
   * category text containing this separator would come back split into pieces.
   */
  private static final String STRING_SET_SEPARATOR = "*&*&*@*&*&*";
  public static final String PREF_AVAILABLE_BREAKING_STORY_CATEGORY = "availableBreakingStoryCategories";
  public static final String PREF_SHOW_TRANSLATE_TOOLTIP_FOR_APP = "showTranslateTooltipFor";

  // Started application launch preferences.
  public static final String CURRENTS_HOME_CURRENT_CATEGORY = "currentsHomeCurrentCategory";
  public static final String CURRENTS_HOME_CURRENT_APP_ID = "currentsHomeCurrentAppId";
  public static final String CURRENTS_HOME_CURRENT_APP_PAGE = "currentsHomeCurrentAppPage";
  public static final String CURRENTS_HOME_CURRENT_SECTION_ID = "currentsHomeCurrentSectionId";
  public static final String CURRENTS_HOME_CURRENT_POST_ID = "currentsHomeCurrentPostId";
  public static final String CURRENTS_EDITION_APP_ID = "currentsEditionAppId";
  public static final String CURRENTS_EDITION_SECTION_ID = "currentsEditionSectionId";
  public static final String CURRENTS_EDITION_POST_ID = "currentsEditionPostId";
  public static final String CURRENTS_EDITION_PAGE_LOCATION = "currentsEditionPageLocation";
  public static final String CURRENTS_EDITION_ENTRY_TYPE = "currentsEditionEntryType";
  public static final String CURRENTS_LAST_ACTIVITY = "currentsLastActivity";
  public static final String CURRENTS_LOAD_LAST_ACTIVITY = "currentsLoadLastActivity";

  // Library management preferences.
  public static final String LIBRARY_CURRENT_CATEGORY = "libraryCurrentCategory";

  public static final String PREF_KEY_ACCOUNT = "account";

  public static final String PREF_KEY_AUTH_TOKEN = "authToken";
  public static final String PREF_KEY_ENTRY_FONT_SIZE = "entryFontSize";
  public static final String PREF_KEY_STATUS_BAR = "showStatusBar";

  public static final String PREF_SERVER_TYPE = "serverType";
  public static final String PREF_SERVER_CUSTOM = "serverCustom";

  public static final String PREF_READING_POSITION_SYNC = "readingPositionSync";
  public static final String PREF_MAGAZINES_HOME_SHOW_RECENT = "magazinesHomeShowRecent";
  public static final String PREF_SHOW_ARCHIVED_MAGAZINES = "showArchivedMagazines";

  public static final String PREF_SYNC_ONLY_IF_CHARGING = "syncOnlyIfCharging";
  public static final String PREF_SYNC_ONLY_IF_UNMETERED_NETWORK =
      "syncOnlyIfUnmeteredNetwork";
  public static final String PREF_SYNC_IMAGES_MODE = "syncImagesMode";

  // Values for entryFontSize preference
  public static final String FONT_SIZE_SMALL = "small";
  public static final String FONT_SIZE_MEDIUM = "medium";
  public static final String FONT_SIZE_LARGE = "large";

  public static final int DEFAULT_COMMUTER_MODE_MINUTE_OF_DAY = -1;
  public static final String ARTICLE_FONT_FAMILY = "articleFontFamily";
  public static final String ARTICLE_FONT_COLOR = "articleFontColor";
  public static final String ARTICLE_FONT_SIZE = "articleFontSize";
  public static final String ARTICLE_LINE_HEIGHT = "articleLineHeight";
  public static final String ARTICLE_MARGIN_TOP = "articleMarginTop";
  public static final String ARTICLE_MARGIN_INNER = "articleMarginInner";
  public static final String ARTICLE_MARGIN_OUTER = "articleMarginOuter";

  public static final String AUTO_BOUNCE = "autoBounce";

  public static final String LAST_USED_TIME = "lastUsedTime";

  public static final String SHOW_ACCOUNT_SELECTION = "showAccountSelection";
  public static final String STARTUP_APP_FAMILY_ID = "startupAppFamilyId";
  public static final String STARTUP_POST_ID = "startupPostId";

  public static final String DB_TYPE_SQLITE = "sqlite";
  public static final String PREF_DB_TYPE = "dbType";

  public static final String NEEDS_SYNC = "needsSync";
  public static final String FIRST_LAUNCH = "firstLaunch";
  public static final String FIRST_V2_LAUNCH = "firstV2Launch";

  public enum ImageSyncMode {
    SYNC_REQUIRED_IMAGES,
    SYNC_ALL_IMAGES
  }

  public enum ContentDownloadMode {
    DOWNLOAD_CONTENT_ALWAYS,
    DOWNLOAD_CONTENT_UNMETERED_ONLY
  }

  public enum NotificationMode {
    NOTIFICATIONS_DISABLED,
    NOTIFICATIONS_ENABLED
  }


  /**
   * Keys stored without the account prefix. PREF_KEY_ACCOUNT must stay in this set: resolving any
   * other key reads the account through getString, and a prefixed account key would send that
   * lookup back into itself.
   */
  private static final Set<String> GLOBAL_PREF_KEYS = new ImmutableSet.Builder<String>()
      .add(PREF_KEY_ACCOUNT)
      .add(SHOW_ACCOUNT_SELECTION)
      .add(STARTUP_APP_FAMILY_ID)
      .add(STARTUP_POST_ID)
      .add(PREF_C2DM_REGID)
      .build();

  /**
   * Main-looper handler that registerListener uses to deliver callbacks on the main thread.
   */
  private final Handler handler;
  private final SharedPreferences sharedPrefs;
  private final Context context;
  /**
   * Keyed by the resolved, possibly account-prefixed, key; each value is either the stored string
   * or NONE.
   */
  private final Map<String, Object> prefCache;
  private final AndroidUtil util;
  /**
   * Brackets each disk read and each commit with start and finish calls tagged by IO type.
   */
  private final StrictChecker strictChecker;

  public LocalPreferences(Application application, AndroidUtil util,
      StrictChecker strictChecker) {
    this.context = application.getApplicationContext();
    this.handler = new Handler(context.getMainLooper());
    this.sharedPrefs = application.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    // A concurrent map, so cache lookups and the updates made by setters need no external locking.
    this.prefCache = new MapMaker().concurrencyLevel(3).makeMap();
    this.util = util;
    this.strictChecker = strictChecker;
  }

  /**
   * Drops every cached value and absent marker, so the next read of each key goes back to
   * SharedPreferences. Writes made to the file without going through setString stay invisible
   * until this is called.
   */
  public void clearCache() {
    prefCache.clear();
  }

  /**
   * Returns defaultValue both when the key was never set and when it was cleared with null; a
   * stored empty string is returned as it is.
   */
  public String getString(String prefKey, String defaultValue) {
    return Objects.firstNonNull(getString(prefKey), defaultValue);
  }

  /**
   * Boolean.parseBoolean yields false for any stored text other than "true" in any letter case, so
   * an unexpected value reads as false, not as the default.
   */
  public boolean getBoolean(String prefKey, boolean defaultValue) {
    String stringValue = getString(prefKey);
    return stringValue != null ? Boolean.parseBoolean(stringValue) : defaultValue;
  }

  public void setBoolean(String prefKey, boolean value) {
    setString(prefKey, Boolean.toString(value));
  }

  /**
   * Integer.parseInt throws NumberFormatException if the stored text is not a decimal int; getLong
   * and getFloat behave the same way with their parsers.
   */
  public int getInt(String prefKey, int defaultValue) {
    String stringValue = getString(prefKey);
    return stringValue != null ? Integer.parseInt(stringValue) : defaultValue;
  }

  public void setInt(String prefKey, int value) {
    setInt(prefKey, value, true);
  }

  /**
   * With executeAsync false, the commit finishes on the calling thread before this returns.
   */
  public void setInt(String prefKey, int value, boolean executeAsync) {
    setString(prefKey, Integer.toString(value), executeAsync);
  }

  public long getLong(String prefKey, long defaultValue) {
    String stringValue = getString(prefKey);
    return stringValue != null ? Long.parseLong(stringValue) : defaultValue;
  }

  public void setLong(String prefKey, long value) {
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
   * Resolves the key the same way as getActualKey, then checks the cache before touching disk.
   */
  public String getString(String prefKey) {
    String ret = null;
    boolean globalPref = GLOBAL_PREF_KEYS.contains(prefKey);
    String key = globalPref ? prefKey : getUserKey(prefKey);
    Object maybeNone = prefCache.get(key);
    // Cache miss: the disk read happens once. For example, the first read of an unset key returns
    // null and caches NONE, and a second read returns null without IO.
    if (maybeNone == null) {
      strictChecker.start(IOType.PREFS_READ);
      ret = sharedPrefs.getString(key, null);
      strictChecker.finish();
      // NONE is stored instead of null because a null map value would be indistinguishable from a
      // key that was never looked up.
      prefCache.put(key, ret != null ? ret : NONE);
    } else if (maybeNone != NONE) {
      ret = (String) maybeNone;
    }
    return ret;
  }

  public void setString(String prefKey, final String value) {
    setString(prefKey, value, true);
  }

  /**
   * The cache is updated before the write is scheduled, so getString on any thread sees the new
   * value even while the async commit is still pending. A null value removes the key from the file
   * rather than storing an empty string.
   */
  public void setString(String prefKey, final String value, boolean executeAsync) {
    final String key = getActualKey(prefKey);
    if (value == null) {
      prefCache.put(key, NONE);
    } else {
      prefCache.put(key, value);
    }
    // Captures the key resolved now, so an account switch after this call does not redirect a
    // write that is already queued.
    Runnable writeRunnable = new Runnable() {
      public void run() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (value != null) {
          editor.putString(key, value);
        } else {
          editor.remove(key);
        }
        strictChecker.start(IOType.PREFS_WRITE);
        editor.commit();
        strictChecker.finish();
      }
    };

    // The default path queues the commit on the DISK queue; the synchronous path blocks on commit.
    if (executeAsync) {
      QueueTask.make(Queue.DISK, writeRunnable).execute();
    } else {
      writeRunnable.run();
    }
  }

  /**
   * Global keys pass through unchanged; all others get the current account prefix.
   */
  private String getActualKey(String prefKey) {
    boolean globalPref = GLOBAL_PREF_KEYS.contains(prefKey);
    return globalPref ? prefKey : getUserKey(prefKey);
  }

  /**
   * Given the key without the user-specific prefix, return the full key
   *
   * @param key The key for the preference without a user-specific prefix
   * @return The full key for the preference with a user-specific prefix
   */
  private String getUserKey(String key) {
    String account = getAccountName();
    return account == null ? key : account + "_" + key;
  }

  /**
   * Given a key according to which Shared Preferences are stored on disk, return the global key. If
   * the preference is not user-specific, just return the user key. If the preference is
   * user-specific and there is not an active account explicitly specified, just return the user
   * key.
   *
   * @param userKey The key for the preference with a user-specific prefix
   * @return The global key for the preference without a user-specific prefix
   */
  public String getGlobalKeyFromUserKey(String userKey) {
    String account = getAccountName();
    return account == null || !userKey.startsWith(account + "_") ? userKey : userKey
        .substring(account.length() + 1);
  }

  public boolean getHasAppLaunched() {
    return getBoolean(PREF_KEY_HAS_APP_LAUNCHED, false);
  }

  /**
   * The account key is global, so this lookup never needs an account prefix itself.
   */
  private String getAccountName() {
    return getString(PREF_KEY_ACCOUNT);
  }

  /**
   * Builds an Account from the stored name with a fixed account type; returns null when no account
   * is stored.
   */
  public Account getAccount() {
    String accountName = getAccountName();
    return (accountName != null) ? new Account(accountName, "com.google") : null;
  }

  /**
   * Returns the hash code of the account name, or "shared" when no account is set.
   */
  public String getAccountHash() {
    // Uses String.hashCode of the name, written as a decimal string that can be negative.
    String accountHash;
    Account account = getAccount();
    if (account != null) {
      accountHash = String.valueOf(account.name.hashCode());
    } else {
      accountHash = "shared";
    }
    return accountHash;
  }


  /**
   * Passing null removes the account key. Later reads and writes of prefixed keys then fall back
   * to bare, unprefixed keys.
   */
  public void setAccount(Account account) {
    setString(PREF_KEY_ACCOUNT, account != null ? account.name : null);
  }

  public boolean isGoogleAccount() {
    Account account = getAccount();
    return account != null
        && account.type != null
        && account.type == "com.google"
        && account.name != null
        && account.name.toLowerCase().endsWith("@google.com");
  }


  public String getAuthToken() {
    return getString(PREF_KEY_AUTH_TOKEN);
  }

  public void setAuthToken(String authToken) {
    setString(PREF_KEY_AUTH_TOKEN, authToken);
  }

  /**
   * Checks the stored value with ObjectId.tryFindIdOfType and returns null when no app-family id
   * is found. The stored value itself is left in place.
   */
  public String getStartupAppFamilyId() {
    String startupAppFamilyId = getString(STARTUP_APP_FAMILY_ID);
    if (startupAppFamilyId != null) {
      if (ObjectId.tryFindIdOfType(startupAppFamilyId, Type.APP_FAMILY) == null) {
        // if our startup app family is not an app family, clear startup app family.
        startupAppFamilyId = null;
      }
    }
    return startupAppFamilyId;
  }

  /**
   * Same check as for the app family, using ObjectId.findIdOfType with the post type. An id that
   * fails the check reads as null but stays stored.
   */
  public String getStartupPostId() {
    String startupPostId = getString(STARTUP_POST_ID);
    if (startupPostId != null) {
      if (ObjectId.findIdOfType(startupPostId, Type.POST) == null) {
        // If our startup post id is not type Post, clear it
        startupPostId = null;
      }
    }
    return startupPostId;
  }

  public boolean getFirstLaunch() {
    return getBoolean(FIRST_LAUNCH, true);
  }

  public boolean getNeedsSync() {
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

  /**
   * Any value other than "small" or "large" maps to MEDIUM, including a custom string saved
   * through setEntryFontSize.
   */
  public FontSize getEntryFontSize() {
    String fontSize = getEntryFontSizeString();
    return fontSize.equals(FONT_SIZE_SMALL) ? FontSize.SMALL
        : (fontSize.equals(FONT_SIZE_LARGE) ? FontSize.LARGE : FontSize.MEDIUM);
  }

  public void setEntryFontSize(String fontSize) {
    setString(PREF_KEY_ENTRY_FONT_SIZE, fontSize);
  }

  /**
   * Margin defaults are pixel strings chosen by device category. Phones get smaller values than
   * every other category in these three methods.
   */
  public String getDefaultArticleMarginTop() {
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

  /**
   * setBoolean caches the flag at once. DotsSyncService.updatePeriodicSync then runs on the DISK
   * queue with this object, so it can read the new setting.
   */
  public void setSyncEnabled(boolean enabled) {
    setBoolean(PREF_SYNC_ENABLED, enabled);
    new QueueTask(Queue.DISK) {
      @Override
      public void doInBackground() {
        DotsSyncService.updatePeriodicSync(context, LocalPreferences.this);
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
    // Returns true whenever util.isMagazines() is false, ignoring the stored flag.
    return util.isMagazines() ? getBoolean(PREF_KEY_STATUS_BAR, false) : true;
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
    // Defaults to off when blind accessibility is enabled.
    return getBoolean(PREF_MAGAZINES_HOME_SHOW_RECENT, !util.isBlindAccessibilityEnabled());
  }

  public static int secondsForHours(int hours) {
    return 60 * 60 * hours;
  }

  /**
   * A stored interval overrides the built-in default, which is 10800 s when util.isMagazines() is
   * true and 3600 s otherwise.
   */
  public int getDefaultSyncFrequencySeconds() {
    return getInt(PREF_DEFAULT_SYNC_INTERVAL,
        util.isMagazines() ? DEFAULT_SYNC_INTERVAL_MAGAZINES : DEFAULT_SYNC_INTERVAL_CURRENTS);
  }

  public void setDefaultSyncFrequencySeconds(int seconds) {
    setInt(PREF_DEFAULT_SYNC_INTERVAL, seconds);
  }

  /**
   * Equals seconds / 3600 truncated toward zero. For example, 5400 s gives 5,400,000 / 3,600,000 =
   * 1 hour.
   */
  public static int hoursForSeconds(long seconds) {
    return (int) (1000l * seconds / (60l * 60l * 1000l));
  }

  public boolean getSyncOnlyIfCharging() {
    return getBoolean(PREF_SYNC_ONLY_IF_CHARGING, false);
  }

  public void setSyncOnlyIfCharging(boolean value) {
    setBoolean(PREF_SYNC_ONLY_IF_CHARGING, value);
  }

  public boolean getSyncOnlyIfUnmeteredNetwork() {
    return getBoolean(PREF_SYNC_ONLY_IF_UNMETERED_NETWORK, true);
  }

  public void setSyncOnlyIfUnmeteredNetwork(boolean value) {
    setBoolean(PREF_SYNC_ONLY_IF_UNMETERED_NETWORK, value);
  }

  /**
   * The key is the prefix with appId appended and no separator, for example "syncImagesMode" +
   * "42".
   */
  public void setImageSyncMode(String appId, ImageSyncMode imageSyncMode) {
    String prefKey = PREF_SYNC_IMAGES_MODE + appId;
    if (imageSyncMode == DEFAULT_IMAGE_SYNC_MODE) {
      // The default mode is stored by clearing the preference
      setString(prefKey, null);
    } else {
      setString(prefKey, imageSyncMode.toString());
    }
  }

  /**
   * An absent key yields the default. A stored name that is not an ImageSyncMode constant makes
   * valueOf throw IllegalArgumentException, unlike the getters built on tryParse.
   */
  public ImageSyncMode getImageSyncMode(String appId) {
    return ImageSyncMode.valueOf(getString(PREF_SYNC_IMAGES_MODE + appId, DEFAULT_IMAGE_SYNC_MODE
        .toString()));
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

  /**
   * The stored name is parsed with tryParse. A missing or unknown name falls back to a default
   * that depends on util.isMagazines(); the content-download and notification getters follow the
   * same pattern.
   */
  public ArchiveMode getInitialArchiveMode() {
    return tryParse(
        getString(PREF_INITIAL_ARCHIVE_MODE),
        util.isMagazines() ? DEFAULT_INITIAL_ARCHIVE_MODE_MAGAZINES :
            DEFAULT_INITIAL_ARCHIVE_MODE_CURRENTS);
  }

  /**
   * Each of the three enum setters reports the new value to analytics and only then stores its
   * name.
   */
  public void setInitialArchiveMode(ArchiveMode value) {
    trackPreference(PREF_INITIAL_ARCHIVE_MODE, value.name());
    setString(PREF_INITIAL_ARCHIVE_MODE, value.name());
  }

  public ContentDownloadMode getContentDownloadMode() {
    return tryParse(
        getString(PREF_CONTENT_DOWNLOAD_MODE),
        util.isMagazines() ? DEFAULT_CONTENT_DOWNLOAD_MODE_MAGAZINES :
            DEFAULT_CONTENT_DOWNLOAD_MODE_CURRENTS);
  }

  public void setContentDownloadMode(ContentDownloadMode value) {
    trackPreference(PREF_CONTENT_DOWNLOAD_MODE, value.name());
    setString(PREF_CONTENT_DOWNLOAD_MODE, value.name());
  }

  public NotificationMode getNotificationMode() {
    return tryParse(
        getString(PREF_NOTIFICATION_MODE),
        util.isMagazines() ? DEFAULT_NOTIFICATION_MODE_MAGAZINES :
            DEFAULT_NOTIFICATION_MODE_CURRENTS);
  }

  public void setNotificationMode(NotificationMode value) {
    trackPreference(PREF_NOTIFICATION_MODE, value.name());
    setString(PREF_NOTIFICATION_MODE, value.name());
  }

  /**
   * Per-app flag stored under "showTranslateTooltipFor_" plus appId. It reads as true until it is
   * set to false.
   */
  public void setShowTranslateTooltipForApp(String appId, boolean value) {
    setBoolean(makeTranslateTooltipKey(appId), value);
  }

  public boolean getShowTranslateTooltipForApp(String appId) {
    return getBoolean(makeTranslateTooltipKey(appId), true);
  }

  /**
   * The registration id is a global key, so clearing it affects every account.
   */
  public void clearC2dmRegistrationId() {
    setString(PREF_C2DM_REGID, null);
  }

  public void setC2dmRegistrationId(String id) {
    setString(PREF_C2DM_REGID, id);
  }

  /**
   * Returns the C2DM registration id, or null if there is none.
   */
  public String getC2dmRegistrationId() {
    return getString(PREF_C2DM_REGID);
  }

  private String makeTranslateTooltipKey(String appId) {
    return PREF_SHOW_TRANSLATE_TOOLTIP_FOR_APP + "_" + appId;
  }

  /**
   * Hands track a provider rather than a finished event, so the event is built only if track calls
   * get.
   */
  private void trackPreference(final String key, final String value) {
    DotsActivity.track(null, new AnalyticsEventProvider() {
      @Override
      public AnalyticsEvent get() {
        return AnalyticsEventBuilder.preferenceAnalyticsEvent(key, value).build();
      }
    });
  }

  /** Returns the enum value matching prefValue or defaultValue if no match is found. */
  private static <E extends Enum<E>> E tryParse(String prefValue, E defaultValue) {
    // Null or empty means unset. A name that Enum.valueOf rejects is swallowed, so for example a
    // stale "FOO" stored for NotificationMode returns the default.
    if (!Strings.isNullOrEmpty(prefValue)) {
      try {
        return Enum.valueOf(defaultValue.getDeclaringClass(), prefValue);
      } catch (IllegalArgumentException e) {
        // Ignore
      }
    }
    return defaultValue;
  }

  public SharedPreferences getSharedPreferences() {
    return sharedPrefs;
  }

  /**
   * Returns null when there is no callback or no key to watch. Otherwise it returns a Disposable
   * that unregisters the listener; the caller keeps it and disposes of it when done.
   */
  public Disposable registerListener(final Runnable onChanged, final String... prefKeys) {
    if (onChanged == null || prefKeys == null || prefKeys.length == 0) {
      return null;
    }
    // Keys are resolved once, here, against the current account. After an account switch the
    // listener still watches the old prefixed keys.
    final Set<String> actualKeys = Sets.newHashSetWithExpectedSize(prefKeys.length);
    for (String prefKey : prefKeys) {
      actualKeys.add(getActualKey(prefKey));
    }

    final OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // SharedPreferences passes the full stored key, which is why the resolved, prefixed keys
        // are compared.
        if (actualKeys.contains(key)) {
          // Runs the callback inline on the main thread and posts it to the main looper otherwise,
          // so onChanged always executes on the main thread.
          if (AndroidUtil.isMainThread(context)) {
            onChanged.run();
          } else {
            handler.post(onChanged);
          }
        }
      }
    };
    sharedPrefs.registerOnSharedPreferenceChangeListener(listener);

    // The returned Disposable holds the listener reference needed to unregister it.
    return new Disposable() {
      public void dispose() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
      }
    };
  }

  public void setLastNotificationTimeAsNow() {
    setLastNotificationTime(System.currentTimeMillis());
  }

  public void setLastNotificationTime(long time) {
    setLong(PREF_LAST_NOTIFICATION_TIME, time);
  }

  /**
   * A missing or empty value reads as 0; a non-numeric value makes Long.valueOf throw.
   */
  public long getLastNotificationTime() {
    String time = getString(PREF_LAST_NOTIFICATION_TIME);
    if (Strings.isNullOrEmpty(time)) {
      time = "0";
    }
    return Long.valueOf(time);
  }

  /**
   * A null or empty list is ignored, leaving any earlier stored list in place. Each Category is
   * written as its toString text.
   */
  public void setAvailableBreakingStoryCategories(List<Category> categoryList) {
    if (categoryList == null || categoryList.isEmpty()) {
      return;
    }
    setString(PREF_AVAILABLE_BREAKING_STORY_CATEGORY,
        Joiner.on(STRING_SET_SEPARATOR).join(categoryList));
  }

  /**
   * Splits the stored string, drops duplicates while keeping order, skips empty pieces and maps
   * each piece through DotsCategory.valueOf. That call throws if a piece is not a constant name,
   * so each stored Category's text must match a DotsCategory name.
   */
  public Set<DotsCategory> getAvailableBreakingStoryCategories() {
    Set<DotsCategory> categories = Sets.newLinkedHashSet();
    String categoryString = getString(PREF_AVAILABLE_BREAKING_STORY_CATEGORY);
    if (!Strings.isNullOrEmpty(categoryString)) {
      Set<String> categoryStrings = Sets
          .newLinkedHashSet(Splitter.on(STRING_SET_SEPARATOR).split(categoryString));
      for (String category : categoryStrings) {
        if (!Strings.isNullOrEmpty(category)) {
          categories.add(DotsCategory.valueOf(category));
        }
      }
    }
    return categories;
  }

  /**
   * When no server type is stored, the default comes from the default_environment string resource.
   */
  public String getServerType() {
    return getString(PREF_SERVER_TYPE, context.getResources().getString(R.string.default_environment));
  }

  public String getCustomServer() {
    return getString(PREF_SERVER_CUSTOM, "");
  }

  public String getCountryOverride() {
    return getString(PREF_COUNTRY_OVERRIDE, "");
  }

  public void setCountryOverride(String countryOverride) {
    setString(PREF_COUNTRY_OVERRIDE, countryOverride);
  }

  public void setServerType(String serverType) {
    setString(PREF_SERVER_TYPE, serverType);
  }

  public void setCustomServer(String server) {
    setString(PREF_SERVER_CUSTOM, server);
  }

  /**
   * Stores the fully qualified class name of the activity's runtime class.
   */
  public void makeLastActivity(DotsActivity activity) {
    setString(CURRENTS_LAST_ACTIVITY, activity.getClass().getName());
  }

  public void setLoadLastActivity(boolean load) {
    setBoolean(CURRENTS_LOAD_LAST_ACTIVITY, load);
  }

  public boolean shouldLoadLastActivity() {
    return getBoolean(CURRENTS_LOAD_LAST_ACTIVITY, false);
  }

  /**
   * The stored int is used as an index into DotsCategory.values(), defaulting to FEATURED's
   * ordinal, so any stored value must be a valid ordinal.
   */
  public DotsCategory getLastLibraryManagementCategory() {
    return DotsCategory.values()[getInt(LIBRARY_CURRENT_CATEGORY,
        DotsCategory.FEATURED.ordinal())];
  }

  /**
   * Each key is cleared through setString with null. Every removal is queued separately on the
   * DISK queue, and the cache shows the keys as absent immediately.
   */
  public void clearOnDbWipe() {
    for (String property : clearOnDbWipeProperties) {
      setString(property, null);
    }
  }
}
