/*
 * Wraps an Application to answer questions about the device and build: screen size category,
 * display metrics, memory class, accessibility state, version codes, installer and locale. It also
 * picks layout templates, display styles and activity themes from these answers. The constructor
 * reads the memory class, the magazines flag and the touch-exploration flag once and keeps them,
 * so the instance getters do not see later changes. Device category and minimum featured image
 * size are computed on first use and then cached. The static overloads that take a Context
 * recompute on every call, and the instance methods delegate to them with the stored application.
 */
package com.google.apps.dots.android.app.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.provider.Settings;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityManager;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.apps.dots.shared.Orientation;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;

/**
 * Utility class to get information about this build and the device the app is running on.
 */
public class AndroidUtil {
  /**
   * Logger used only when a screen reader's status provider query fails.
   */
  private static final Logd LOGD = Logd.get(AndroidUtil.class);
  private final Application application;
  /**
   * Null until getDeviceCategory() first runs; after that it holds the category for the life of
   * the instance.
   */
  private DeviceCategory deviceCategory;
  /**
   * Stays -1 when no ActivityManager is returned; scaleForMemoryClass then gets a negative scale
   * and its result clamps to 1.
   */
  private int memoryClass = -1;
  /**
   * -1 marks the value as not yet computed; see getMinimumFeaturedImageSize.
   */
  private int minimumFeaturedImageSize = -1;


  /**
   * On API 11 and above the large-heap memory class replaces the standard value, so the cached
   * number depends on the platform level.
   */
  @SuppressLint("NewApi")
  public AndroidUtil(Application application) {
    this.application = application;
    // Cache the memoryClass.
    ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager != null) {
      memoryClass = manager.getMemoryClass();
      if (VERSION.SDK_INT >= 11) {
        memoryClass = manager.getLargeMemoryClass();
      }
    }

    // These final fields fix both flags for the instance; the FromContext statics give a fresh
    // read each time.
    isMagazines = isMagazinesFromContext(application);
    isTouchExplorationEnabled = isTouchExplorationEnabledFromContext(application);
  }

  /**
   * Lazily computes and caches the category. The check is not synchronized, so concurrent first
   * calls may each compute it.
   */
  public DeviceCategory getDeviceCategory() {
    if (deviceCategory == null) {
      deviceCategory = getDeviceCategory(application);
    }
    return deviceCategory;
  }

  /**
   * Maps the configuration's screen-size bucket: small and normal give PHONE, large gives
   * SMALL_TABLET, and every other value, including xlarge and undefined, falls to NORMAL_TABLET.
   */
  public static DeviceCategory getDeviceCategory(Context context) {
    DeviceCategory result;
    Configuration conf = context.getResources().getConfiguration();
    int screenLayoutSize = (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    switch (screenLayoutSize) {
      case Configuration.SCREENLAYOUT_SIZE_SMALL: // Just in case.
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        result = DeviceCategory.PHONE;
        break;
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        result = DeviceCategory.SMALL_TABLET;
        break;
      default: // Default to normal tablet
        result = DeviceCategory.NORMAL_TABLET;

    }
    return result;
  }

  /**
   * On phones the phone template is used when present, otherwise the main template; the other
   * categories always use the main template.
   */
  public Template getCorrectTemplate(DisplayTemplate displayTemplate) {
    Template template;
    switch (getDeviceCategory()) {
      case PHONE:
        template = displayTemplate.hasPhoneTemplate() ? displayTemplate.getPhoneTemplate() : displayTemplate
            .getMainTemplate();
        break;
      default:
        template = displayTemplate.getMainTemplate();
    }

    return template;
  }

  /**
   * Starts from the form's post template and, when the post has its own template, merges the
   * post's template over it with protobuf mergeFrom. Set singular fields from the post win, and
   * repeated fields are appended. Returns null if either argument is null.
   */
  public Template getCorrectTemplate(Form form, Post post) {
    Template template = null;
    if (form != null && post != null) {
      template = getCorrectTemplate(form.getPostTemplate());
      if (post.hasPostTemplate()) {
        Template postTemplate = getCorrectTemplate(post.getPostTemplate());
        Template.Builder templateBuilder = template.toBuilder();
        templateBuilder.mergeFrom(postTemplate);
        template = templateBuilder.build();
      }
    }
    return template;
  }

  /**
   * Multiplies by the density scale without rounding; for example, 16 dips at density 1.5 gives
   * 24.0 pixels.
   */
  public float getPixelsFromDips(int dips) {
    return dips * getMetrics().density;
  }

  public int getDensityDpi() {
    return getMetrics().densityDpi;
  }

  public DisplayMetrics getMetrics() {
    return application.getResources().getDisplayMetrics();
  }

  public String getDeviceIdString() {
    return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Resolves a theme attribute on the given context, following references, but converts its
   * dimension data with the application's display metrics.
   */
  public int getPixelSize(int resolvableId, Context context) {
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(resolvableId, typedValue, true);
    return TypedValue.complexToDimensionPixelSize(typedValue.data, getMetrics());
  }

  public Resources getResources() {
    return application.getResources();
  }

  /**
   * Builds a square transform whose side is ratio times the longer screen edge, truncated. For
   * example, ratio 0.5 on a 1280x800 screen gives 640x640.
   */
  public Transform getScaledDefaultTransform(float ratio) {
    DisplayMetrics metrics = getMetrics();
    int dim = (int) (ratio * Math.max(metrics.widthPixels, metrics.heightPixels));
    return new Transform.Builder()
        .dimensions(dim, dim)
        .noCrop(true)
        .noUpscale(true)
        .build();
  }

  public Transform getDefaultTransform() {
    return getScaledDefaultTransform(1);
  }

  /**
   * On the first call, caches the shorter screen edge capped at 512; 480x800 gives 480 and
   * 1280x800 gives 512. The value is not recomputed afterwards.
   */
  public int getMinimumFeaturedImageSize() {
    if (minimumFeaturedImageSize == -1) {
      DisplayMetrics metrics = getMetrics();
      minimumFeaturedImageSize = Math.min(metrics.widthPixels, metrics.heightPixels);
      minimumFeaturedImageSize = Math.min(minimumFeaturedImageSize, 512);
    }
    return minimumFeaturedImageSize;
  }

  public int getPerApplicationMemoryClass() {
    return memoryClass;
  }

  /**
   * @param base the starting base to scale
   * @param maxScale the maximum scale to use
   */
  public int scaleForMemoryClass(int base, int maxScale) {
    // Scale in multiples of a memory class of 24.
    float scale = Math.min(memoryClass / 24f, maxScale);
    // For example, with memoryClass 48 and maxScale 3 the scale is 2.0, so base 10 returns 20;
    // memoryClass 96 is capped at scale 3 and returns 30. The result is never below 1.
    return Math.max(1, Math.round(base * scale));
  }

  /**
   * Any orientation other than landscape, including undefined, is reported as PORTRAIT.
   */
  public static Orientation getOrientation(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
        Orientation.LANDSCAPE : Orientation.PORTRAIT;
  }

  /**
   * Below API 14 the accessibility service is not queried and false is returned.
   */
  @SuppressLint("NewApi")
  public static boolean isTouchExplorationEnabledFromContext(Context context) {
    if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {
      return false;
    }
    AccessibilityManager accessibilityManager =
        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    return accessibilityManager.isTouchExplorationEnabled();
  }

  /**
   * Snapshot taken in the constructor.
   */
  private final boolean isTouchExplorationEnabled;
  public boolean isTouchExplorationEnabled() {
    return isTouchExplorationEnabled;
  }

  /**
   * Determines if blind accessibility features such as TalkBack are enabled. This returns a
   * "best guess" of whether a spoken accessibility service is running. Be careful using this.
   */
  public static boolean isBlindAccessibilityEnabledFromContext(Context context) {
    // Checks run from cheapest to most costly: touch exploration, then any enabled spoken-feedback
    // service, then each installed spoken-feedback service's status provider. The first positive
    // answer returns true.
    if (isTouchExplorationEnabledFromContext(context)) {
      return true;
    }
    AccessibilityManager accessibilityManager =
        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    List<AccessibilityServiceInfo> serviceInfos =
        AccessibilityManagerCompat
            .getEnabledAccessibilityServiceList(accessibilityManager,
                AccessibilityServiceInfo.FEEDBACK_SPOKEN);
    if (!serviceInfos.isEmpty()) {
      return true;
    }
    // Ask each spoken-feedback service's status provider whether it is enabled.
    Intent screenReaderIntent = new Intent("android.accessibilityservice.AccessibilityService");
    screenReaderIntent.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");
    // Services are matched by the accessibility service action plus the spoken-feedback category;
    // each match's package name forms the provider authority.
    List<ResolveInfo> screenReaders =
        context.getPackageManager().queryIntentServices(screenReaderIntent, 0);
    ContentResolver cr = context.getContentResolver();
    for (ResolveInfo screenReader : screenReaders) {
      String packageName = screenReader.serviceInfo.packageName;
      Uri uri = Uri.parse("content://" + packageName + ".providers.StatusProvider");
      Cursor cursor;
      // A query that throws is logged and that service is skipped, so one failing provider does
      // not end the scan.
      try {
        cursor = cr.query(uri, null, null, null, null);
      } catch (Exception e) {
        LOGD.w(e, "Could not detect screen reader due to broken cursor.");
        continue;
      }
      // A null cursor, an empty cursor or one with no columns counts as not enabled; only an
      // integer 1 in the first column of the first row returns true. The finally block closes the
      // cursor on every path, including continue and the early return.
      if (cursor != null) {
        try {
          if (!cursor.moveToFirst()) {
            continue;
          }
          if (cursor.getColumnCount() <= 0) {
            continue;
          }
          int accessibilityEnabled = cursor.getInt(0);
          if (accessibilityEnabled == 1) {
            return true;
          }
        } catch (Exception e) {
          // Handle bad cursors
          LOGD.w(e, "Could not detect screen reader due to broken cursor.");
        } finally {
          cursor.close();
        }
      }
    }
    return false;
  }

  /**
   * Always returns false.
   */
  public boolean isBlindAccessibilityEnabled() {
    return false;
  }

  /**
   * Read from the is_magazines boolean resource at construction. It selects the theme variant, the
   * analytics id and the sliding status bar.
   */
  private final boolean isMagazines;

  public static boolean isMagazinesFromContext(Context context) {
    return context.getResources().getBoolean(R.bool.is_magazines);
  }

  public boolean isMagazines() {
    return isMagazines;
  }

  /**
   * Asks the package manager which package installed this app; the result is null when no
   * installer was recorded.
   */
  public String getInstallerPackageName() {
    return getContext().getPackageManager().getInstallerPackageName(getContext().getPackageName());
  }

  private static final String MARKET_INSTALLER = "com.google.android.feedback";

  /**
   * True only when the installer equals MARKET_INSTALLER; a null installer gives false because
   * equals is called on the constant.
   */
  public boolean isInstalledFromMarketOrBazaar() {
    return MARKET_INSTALLER.equals(getInstallerPackageName());
  }

  /**
   * Needs both the resolved API URL to contain the production host string and the build not to be
   * local development. A new UrlResolver is created on each call.
   */
  public boolean isProduction(LocalPreferences localPreferences) {
    return new UrlResolver(application, localPreferences).getApiUrl().contains("www.google.com")
        && !isLocalDevelopment();
  }

  public String getApiUrl(LocalPreferences localPreferences) {
    return new UrlResolver(application, localPreferences).getApiUrl();
  }

  /**
   * Wraps NameNotFoundException in a RuntimeException, so the version getters throw instead of
   * returning a default.
   */
  private static PackageInfo getPackageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static int getVersionCode(Context context) {
    PackageInfo pinfo = getPackageInfo(context);
    return pinfo.versionCode;
  }

  public static String getVersionName(Context context) {
    PackageInfo pinfo = getPackageInfo(context);
    return pinfo.versionName;
  }

  public static String getAppName(Context context) {
    return context.getString(ResourceResolver.getLongAppName(context));
  }

  /**
   * Formats the release string resource with the version name and the version code as its two
   * arguments.
   */
  public static String getAppSubtitle(Context context) {
    String versionName = getVersionName(context);
    int versionCode = getVersionCode(context);
    return context.getString(R.string.release, versionName, versionCode);
  }

  /**
   * A build counts as local when its version code is below 10000000.
   */
  public boolean isLocalDevelopment() {
    boolean isLocal = false;
    try {
      isLocal = getVersionCode(application) < 10000000;
    } catch (RuntimeException e) {
      // Treat the build as non-local if the version code can't be read
    }
    return isLocal;
  }

  /**
   * True for API 11 through 13 inclusive.
   */
  public boolean isHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
  }

  /**
   * The custom dialog is used unless the build is both production and installed by
   * MARKET_INSTALLER.
   */
  public boolean shouldUseCustomCrashDialog(LocalPreferences localPreferences) {
    boolean isProductionCurrents = isProduction(localPreferences) && isInstalledFromMarketOrBazaar();
    return !isProductionCurrents;
  }

  public Context getContext() {
    return application;
  }

  /**
   * Chooses the style by device category, with PHONE falling into the default branch. In each
   * branch the NoOverlay style is used when the caller does not use an action bar overlay and the
   * magazines flag is off; otherwise a fullscreen style when fullscreen applies; otherwise the
   * standard style. In the last two cases the magazines flag picks the variant. Fullscreen applies
   * only when the preference hides the status bar and the sliding status bar is not in use.
   */
  public int getTheme(LocalPreferences localPreferences, boolean usesActionBarOverlay) {
    boolean showFullscreen = !localPreferences.getShouldShowStatusBar() && !useSlidingStatusBar();
    final int theme;
    switch (getDeviceCategory()) {
      case SMALL_TABLET:
      if (!usesActionBarOverlay && !isMagazines) {
        theme = R.style.SmallTabletDotsActivityTheme_Currents_NoOverlay;
      } else if (showFullscreen) {
        theme = isMagazines ? R.style.FullscreenSmallTabletDotsActivityTheme_Magazines :
            R.style.FullscreenSmallTabletDotsActivityTheme_Currents;
      } else {
        theme = isMagazines ? R.style.SmallTabletDotsActivityTheme_Magazines :
            R.style.SmallTabletDotsActivityTheme_Currents;
      }
      break;
      case NORMAL_TABLET:
      if (!usesActionBarOverlay && !isMagazines) {
        theme = R.style.NormalTabletDotsActivityTheme_Currents_NoOverlay;
      } else if (showFullscreen) {
        theme = isMagazines ? R.style.FullscreenNormalTabletDotsActivityTheme_Magazines :
            R.style.FullscreenNormalTabletDotsActivityTheme_Currents;
      } else {
        theme = isMagazines ? R.style.NormalTabletDotsActivityTheme_Magazines :
            R.style.NormalTabletDotsActivityTheme_Currents;
      }
      break;
      default:
      if (!usesActionBarOverlay && !isMagazines) {
        theme = R.style.PhoneDotsActivityTheme_Currents_NoOverlay;
      } else if (showFullscreen) {
        theme = isMagazines ? R.style.FullscreenPhoneDotsActivityTheme_Magazines :
            R.style.FullscreenPhoneDotsActivityTheme_Currents;
      } else {
        theme = isMagazines ? R.style.PhoneDotsActivityTheme_Magazines :
            R.style.PhoneDotsActivityTheme_Currents;
      }
    }
    return theme;
  }

  public boolean isEnglishLocale() {
    return Locale.getDefault().getLanguage().startsWith("en");
  }

  /**
   * Compares the current thread with the thread of the context's main looper.
   */
  public static boolean isMainThread(Context context) {
    return Thread.currentThread() == context.getMainLooper().getThread();
  }

  public boolean isMainThread() {
    return isMainThread(application);
  }

  /**
   * Uses the current thread when optThread is null. Each frame is followed by a newline, so an
   * empty trace gives an empty string.
   */
  public static String getStackTrace(Thread optThread) {
    StackTraceElement[] stackTraceElements = (optThread == null ? Thread.currentThread() : optThread).getStackTrace();
    StringBuilder result = new StringBuilder();
    for (StackTraceElement stackTraceElement : stackTraceElements) {
      result.append(stackTraceElement.toString());
      result.append("\n");
    }
    return result.toString();
  }

  /** Get the system Analytics ID. */
  public String getSystemAnalyticsId() {
    return isMagazines() ? application.getString(R.string.magazines_analytics_application_id) :
        application.getString(R.string.currents_analytics_application_id);
  }

  /**
   * True on API 17 and above, below API 11, or on phones and small tablets. Only normal tablets on
   * API 11 through 16 report no status bar.
   */
  public boolean deviceHasStatusBar() {
    return VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1 || VERSION.SDK_INT < VERSION_CODES.HONEYCOMB
        || getDeviceCategory() == DeviceCategory.PHONE || getDeviceCategory() == DeviceCategory.SMALL_TABLET;
  }

  /**
   * Requires API 16 or above together with the magazines flag.
   */
  public boolean useSlidingStatusBar() {
    return VERSION.SDK_INT >= 16 && isMagazines();
  }

  /**
   * Zero when deviceHasStatusBar() is false; otherwise the status_bar_height dimension.
   */
  public int getStatusBarHeight() {
    return deviceHasStatusBar() ? getResources().getDimensionPixelSize(R.dimen.status_bar_height) : 0;
  }

  /**
   * When DeviceCategory.isTablet() is false, the phone display style is used unless it is
   * SAME_AS_TABLET; otherwise the section's main style is kept.
   */
  public DisplayStyle getDisplayStyle(Section section) {
    DisplayStyle style = section.getDisplayOptions().getDisplayStyle();
    if (!getDeviceCategory().isTablet() && section.getDisplayOptions().getPhoneDisplayStyle() !=
        DisplayStyle.SAME_AS_TABLET) {
      style = section.getDisplayOptions().getPhoneDisplayStyle();
    }
    return style;
  }

  /**
   * Filters out any null elements in the given array. If the src array contains no null elements it
   * is returned unmodified.
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] filterNonNull(Class<? extends T> clazz, T[] src) {
    // A null source yields a new empty array of clazz.
    if (src == null) {
      return (T[]) Array.newInstance(clazz, 0);
    }
    // A first pass counts the non-null elements so the result can be sized exactly. For example,
    // [a, null, b] gives [a, b] in the original order.
    int dstSize = 0;
    for (T t : src) {
      if (t != null) {
        dstSize++;
      }
    }
    // An array without nulls is returned as the same instance, so callers may get their own array
    // back.
    if (dstSize == src.length) {
      return src;
    }
    T[] dst = (T[]) Array.newInstance(clazz, dstSize);
    int dstIndex = 0;
    for (int i = 0; i < src.length; i++) {
      if (src[i] != null) {
        dst[dstIndex++] = src[i];
      }
    }
    return dst;
  }

}
