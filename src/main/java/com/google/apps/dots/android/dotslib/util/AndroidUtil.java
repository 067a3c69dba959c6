/*
 * A per-application helper that answers device and app questions from the application Context:
 * screen size class, display metrics and trusted DPI, memory class, accessibility state, install
 * source, version info, theme and display style. The constructor reads the memory class and
 * touch-exploration state once. Device category and minimum featured image size are computed on
 * first use and cached in fields, while display metrics are re-read from resources on every call.
 * Template, theme, status-bar and display-style choices all branch on the cached device category.
 * Static variants that take a Context serve callers that have no instance.
 */
package com.google.apps.dots.android.dotslib.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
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
import android.provider.Settings;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityManager;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.Transform;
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
 * Static utility methods.
 */
public class AndroidUtil {
  /**
   * Used only to log a warning when a screen reader's status cursor throws.
   */
  private static final Logd LOGD = Logd.get(AndroidUtil.class);

  /**
   * Compared with the installer package name, so a null installer never matches.
   */
  private static final String MARKET_INSTALLER = "com.google.android.feedback";

  /**
   * Density buckets used as case labels and as exclusive bounds in validateDpi, alongside the low,
   * medium and high constants of DisplayMetrics.
   */
  private static final int DENSITY_TV = 213;
  private static final int DENSITY_XHIGH = 320;
  private static final int DENSITY_XXHIGH = 480;

  /**
   * The application context is kept, not the caller's context, so an Activity passed in is not
   * held by this object.
   */
  private final Context appContext;
  /**
   * Snapshot taken in the constructor; later changes to the accessibility setting are not seen by
   * isTouchExplorationEnabled().
   */
  private final boolean isTouchExplorationEnabled;

  /**
   * Null until the first getDeviceCategory() call fills it.
   */
  private DeviceCategory deviceCategory;
  /**
   * Stays -1 when no ActivityManager is available; otherwise it holds the value the
   * ActivityManager reports.
   */
  private int memoryClass = -1;
  /**
   * -1 marks "not yet computed" for getMinimumFeaturedImageSize().
   */
  private int minimumFeaturedImageSize = -1;

  @SuppressLint("NewApi")
  public AndroidUtil(Context context) {
    this.appContext = context.getApplicationContext();
    ActivityManager mgr = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
    if (mgr != null) {
      memoryClass = mgr.getMemoryClass();
      // From Honeycomb on, the large memory class replaces the normal value read just above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        memoryClass = mgr.getLargeMemoryClass();
      }
    }
    isTouchExplorationEnabled = isTouchExplorationEnabledFromContext(appContext);
  }

  public DeviceCategory getDeviceCategory() {
    if (deviceCategory == null) {
      deviceCategory = getDeviceCategory(appContext);
    }
    return deviceCategory;
  }

  public static DeviceCategory getDeviceCategory(Context context) {
    Configuration config = context.getResources().getConfiguration();
    // The mask keeps only the size bits of screenLayout, so flags such as long or layout direction
    // do not affect the switch.
    int _sl = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    DeviceCategory liveDeviceCategory;
    switch (_sl) {
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        liveDeviceCategory = DeviceCategory.PHONE;
        break;
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        liveDeviceCategory = DeviceCategory.SMALL_TABLET;
        break;
      case Configuration.SCREENLAYOUT_SIZE_XLARGE:
      // XLARGE, UNDEFINED and any unrecognised size all map to NORMAL_TABLET.
      default:
        liveDeviceCategory = DeviceCategory.NORMAL_TABLET;
        break;
    }
    return liveDeviceCategory;
  }

  /**
   * Returns the correct template for the current {@link DeviceCategory}.
   */
  public Template getCorrectTemplate(DisplayTemplate displayTemplate) {
    Template toReturn = null;
    // Only phones can use a dedicated phone template, and they fall back to the main one; every
    // tablet category takes the main template.
    switch (getDeviceCategory()) {
      case PHONE:
        if (displayTemplate.hasPhoneTemplate()) {
          toReturn = displayTemplate.getPhoneTemplate();
        } else {
          toReturn = displayTemplate.getMainTemplate();
        }
        break;
      default:
        toReturn = displayTemplate.getMainTemplate();
    }
    return toReturn;
  }

  /**
   * Returns the correct template for the current {@link DeviceCategory}.
   */
  public Template getCorrectTemplate(Form form, Post post) {
    Template toReturn = null;
    // Returns null if either the form or the post is null.
    if (form != null && post != null) {
      toReturn = getCorrectTemplate(form.getPostTemplate());
      if (post.hasPostTemplate()) {
        Template postTemplate = getCorrectTemplate(post.getPostTemplate());
        // The post's own template is merged over the form's, so fields set on the post override
        // the form's values; repeated fields are appended by protobuf merge rules.
        toReturn = toReturn.toBuilder().mergeFrom(postTemplate).build();
      }
    }
    return toReturn;
  }

  public float getPixelsFromDips(int dip) {
    // Example: density 2.0 and 16 dip gives 32.0 pixels.
    return getMetrics().density * dip;
  }

  public int getDensityDpi() {
    return getMetrics().densityDpi;
  }

  /**
   * @return xDpi, including verification that xDpi can be trusted
   */
  public float getXDpi() {
    return validateDpi(getMetrics().xdpi);
  }

  /**
   * @return yDpi, including verification that yDpi can be trusted
   */
  public float getYDpi() {
    return validateDpi(getMetrics().ydpi);
  }

  /**
   * Verifies that a given DPI lies between the neighbouring densities of the device's density
   * bucket, falling back to the bucket's density otherwise. TV density is handled too.
   *
   * @param dpi The xdpi or ydpi to check
   * @return validated (if necessary) DPI value
   */
  private float validateDpi(float dpi) {
    // The bucket's nominal density is the fallback, and it is also returned unchanged when
    // densityDpi matches none of the cases. Example: bucket 320 with xdpi 294.9 lies between 240
    // and 480, so 294.9 is kept; xdpi 160 gives 320.
    float toReturn = getMetrics().densityDpi;
    switch (getMetrics().densityDpi) {
      case DENSITY_XXHIGH:
        // The highest bucket has only a lower bound.
        if (dpi > DENSITY_XHIGH) {
          toReturn = dpi;
        }
        break;
      case DENSITY_XHIGH:
        if (dpi > DisplayMetrics.DENSITY_HIGH && dpi < DENSITY_XXHIGH) {
          toReturn = dpi;
        }
        break;
      case DENSITY_TV:
        if (dpi > DisplayMetrics.DENSITY_MEDIUM && dpi < DisplayMetrics.DENSITY_HIGH) {
          toReturn = dpi;
        }
        break;
      case DisplayMetrics.DENSITY_HIGH:
        if (dpi > DENSITY_TV && dpi < DENSITY_XHIGH) {
          toReturn = dpi;
        }
        break;
      case DisplayMetrics.DENSITY_MEDIUM:
        if (dpi > DisplayMetrics.DENSITY_LOW && dpi < DENSITY_TV) {
          toReturn = dpi;
        }
        break;
      case DisplayMetrics.DENSITY_LOW:
        // The lowest bucket uses a literal lower bound because no smaller bucket constant exists
        // here.
        if (dpi > 96 && dpi < DisplayMetrics.DENSITY_MEDIUM) {
          toReturn = dpi;
        }
        break;
    }
    return toReturn;
  }

  public DisplayMetrics getMetrics() {
    // Not cached, so callers see metrics that follow configuration changes.
    return appContext.getResources().getDisplayMetrics();
  }

  public String getDeviceIdString() {
    return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public int getPixelSize(int p, Context context) {
    TypedValue outValue = new TypedValue();
    // resolveRefs is true, so attribute references are followed to the final dimension. The
    // conversion uses the application's metrics, not those of the context passed in.
    context.getTheme().resolveAttribute(p, outValue, true);
    int pixelSize = TypedValue.complexToDimensionPixelSize(outValue.data, getMetrics());
    return pixelSize;
  }

  public Resources getResources() {
    return appContext.getResources();
  }

  public Transform getScaledDefaultTransform(float scale) {
    DisplayMetrics metrics = getMetrics();
    // Uses the longer screen side, so the square bounds fit either orientation. Example: 1280x800
    // at scale 0.5 gives 640x640.
    int desiredSize = (int) (scale * Math.max(metrics.widthPixels, metrics.heightPixels));
    return new Transform.Builder().dimensions(desiredSize, desiredSize).noCrop(true)
        .noUpscale(true).build();
  }

  public Transform getDefaultTransform() {
    return getScaledDefaultTransform(1);
  }

  public int getMinimumFeaturedImageSize() {
    if (minimumFeaturedImageSize == -1) {
      DisplayMetrics m = getMetrics();
      // Uses the shorter side, then clamps it. Example: 720x1280 gives 512, and 320x480 gives 320.
      // The result is cached after the first call.
      minimumFeaturedImageSize = Math.min(m.widthPixels, m.heightPixels);
      // Clamp to 512.
      minimumFeaturedImageSize = Math.min(minimumFeaturedImageSize, 512);
    }
    return minimumFeaturedImageSize;
  }

  public int getPerApplicationMemoryClass() {
    return memoryClass;
  }


  public int scaleForMemoryClass(int base, int maxScale) {
    // Scale relative to a memory class of 24, capped at maxScale.
    float memoryClassScale = Math.min(memoryClass / 24f, maxScale);
    return Math.max(1, Math.round(base * memoryClassScale));
  }

  public static Orientation getOrientation(Context context) {
    // Any orientation other than landscape, including undefined, is reported as portrait.
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
        ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
  }

  @SuppressLint("NewApi")
  public static boolean isTouchExplorationEnabledFromContext(Context context) {
    // Touch exploration is queried only from Ice Cream Sandwich on; earlier releases always report
    // false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return false;
    } else {
      AccessibilityManager accessibilityManager = (AccessibilityManager)
          context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      return accessibilityManager.isTouchExplorationEnabled();
    }
  }

  public boolean isTouchExplorationEnabled() {
    return isTouchExplorationEnabled;
  }

  /**
   * Determines whether we should run in accessibility mode.
   */
  public static boolean isBlindAccessibilityEnabledFromContext(Context context) {
    // Three checks run in order, and the first that succeeds returns true. They are touch
    // exploration, any enabled spoken-feedback service, and then the status provider of each
    // installed spoken-feedback service.
    if (isTouchExplorationEnabledFromContext(context)) {
      return true;
    } else {
      AccessibilityManager accessibilityManager = (AccessibilityManager)
          context.getSystemService(Context.ACCESSIBILITY_SERVICE);

      boolean accessibilityEnabled = false;
      List<AccessibilityServiceInfo> serviceInfos = AccessibilityManagerCompat
          .getEnabledAccessibilityServiceList(
              accessibilityManager, AccessibilityServiceInfo.FEEDBACK_SPOKEN);
      if (!serviceInfos.isEmpty()) {
        accessibilityEnabled = true;
      }
      if (accessibilityEnabled) {
        return true;
      }
      // Otherwise ask each installed spoken-feedback service for its status.
      Intent screenReaderIntent = new Intent(
          "android.accessibilityservice.AccessibilityService");
      screenReaderIntent.addCategory(
          "android.accessibilityservice.category.FEEDBACK_SPOKEN");
      List<ResolveInfo> screenReaders = context.getPackageManager()
          .queryIntentServices(screenReaderIntent, 0);

      ContentResolver cr = context.getContentResolver();
      Cursor cursor = null;
      for (ResolveInfo screenReader : screenReaders) {
        String serviceName = screenReader.serviceInfo.packageName;
        // The provider authority is built from each reader's package name, and each reader is
        // queried in turn.
        Uri accessibilityUri = Uri.parse("content://" + serviceName + ".providers.StatusProvider");

        // Reset so the finally block closes only the cursor opened in this iteration.
        cursor = null;
        try {
          cursor = cr.query(accessibilityUri, null, null, null, null);
          // The continue statements still run the finally block, so any opened cursor is closed
          // before the next reader is tried.
          if (cursor == null) {
            continue;
          }
          if (!cursor.moveToFirst()) {
            continue;
          }
          if (cursor.getColumnCount() <= 0) {
            continue;
          }
          // Only the first column of the first row is read, and only the value 1 counts as
          // enabled.
          int status = cursor.getInt(0);
          if (status != 1) {
            continue;
          }
          return true;
        } catch (Exception e) {
          // A failing provider, for example a missing one or one with a bad column, is logged and
          // skipped instead of ending the search.
          LOGD.w(e, "Could not detect screen reader due to broken cursor.");
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
      // Reached when no reader's provider reported status 1.
      return false;
    }
  }

  public boolean isBlindAccessibilityEnabled() {
    return false;
  }

  public static boolean isMagazinesFromContext(Context context) {
    // Read from a boolean resource, so its value comes from the resource set the app is built and
    // run with.
    return context.getResources().getBoolean(R.bool.is_magazines);
  }

  public boolean isMagazines() {
    return true;
  }

  public String getInstallerPackageName() {
    // PackageManager returns null when no installer is recorded.
    return appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
  }

  public boolean isInstalledFromMarketOrBazaar() {
    // The constant is the receiver, so a null installer name gives false.
    return MARKET_INSTALLER.equals(getInstallerPackageName());
  }

  public boolean isProduction(LocalPreferences prefs) {
    String API_URL = new UrlResolver(appContext, prefs).getApiUrl();
    // Production needs both an API URL containing this host and a non-local version code.
    return API_URL.contains("www.google.com") && !isLocalDevelopment();
  }

  public String getApiUrl(LocalPreferences prefs) {
    return new UrlResolver(appContext, prefs).getApiUrl();
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      // The checked exception is rethrown unchecked. getVersionCode and getVersionName let it
      // propagate, and isLocalDevelopment catches it.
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
    return context.getString(ResourceResolver.getLongAppName());
  }

  public static String getAppSubtitle(Context context) {
    String versionName = getVersionName(context);
    int versionCode = getVersionCode(context);
    // The version name and version code are formatted into the release string resource, in that
    // order.
    return context.getString(R.string.release, versionName, versionCode);
  }

  public boolean isLocalDevelopment() {
    // Local development version codes are well below the real version codes.
    boolean isLocal = false;
    try {
      isLocal = getVersionCode(appContext) < 10000000;
    } catch (RuntimeException e) {
      // Package info unavailable; treat as not local.
    }
    return isLocal;
  }

  public boolean isHoneycomb() {
    // True only for API levels 11 through 13 inclusive.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) &&
        (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2);
  }

  public boolean shouldUseCustomCrashDialog(LocalPreferences prefs) {
    // The custom dialog is used unless the build is both production and installed by the store
    // installer.
    return !(isProduction(prefs) && isInstalledFromMarketOrBazaar());
  }

  public int getTheme(LocalPreferences prefs, boolean usesActionBarOverlay) {
    int resId;
    // Fullscreen needs two things: the preference hides the status bar, and the sliding status bar
    // is not in use, which means the release is before Jelly Bean.
    boolean isFullscreen = !prefs.getShouldShowStatusBar() && !useSlidingStatusBar();
    // Six themes are chosen by device category and fullscreen; PHONE and any other category take
    // the phone themes.
    switch (getDeviceCategory()) {
      case SMALL_TABLET:
        resId = isFullscreen ? R.style.FullscreenSmallTabletDotsActivityTheme_Magazines
            : R.style.SmallTabletDotsActivityTheme_Magazines;
        break;
      case NORMAL_TABLET:
        resId = isFullscreen ? R.style.FullscreenNormalTabletDotsActivityTheme_Magazines
            : R.style.NormalTabletDotsActivityTheme_Magazines;
        break;
      case PHONE:
      default:
        resId = isFullscreen ? R.style.FullscreenPhoneDotsActivityTheme_Magazines
            : R.style.PhoneDotsActivityTheme_Magazines;
    }
    return resId;
  }

  public boolean isEnglishLocale() {
    // Compares the language code only, so en_US and en_GB both count.
    return Locale.getDefault().getLanguage().startsWith("en");
  }

  public static boolean isMainThread(Context context) {
    // True when the caller runs on the thread of the context's main looper.
    return Thread.currentThread() == context.getMainLooper().getThread();
  }

  public boolean isMainThread() {
    return isMainThread(appContext);
  }

  public static String getStackTrace(Thread optThread) {
    // A null argument means the current thread, whose trace then includes this method's own
    // frames.
    Thread thread = optThread != null ? optThread : Thread.currentThread();
    StackTraceElement[] stackTraceElements = thread.getStackTrace();
    StringBuilder buf = new StringBuilder();
    for (StackTraceElement stackTraceElement : stackTraceElements) {
      // One frame per line, each followed by a newline.
      buf.append(stackTraceElement.toString()).append("\n");
    }
    return buf.toString();
  }

  public String getSystemAnalyticsId() {
    return appContext.getString(R.string.analytics_application_id);
  }

  public boolean deviceHasStatusBar() {
    // The only case that reports no status bar is a NORMAL_TABLET on API 11 through 16, and there
    // getStatusBarHeight returns 0.
    return Build.VERSION.SDK_INT >= 17
        || Build.VERSION.SDK_INT < 11
        || getDeviceCategory() == DeviceCategory.PHONE
        || getDeviceCategory() == DeviceCategory.SMALL_TABLET;
  }

  public boolean useSlidingStatusBar() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  public int getStatusBarHeight() {
    // The height comes from this library's dimension resource, not from the system.
    return deviceHasStatusBar() ? getResources().getDimensionPixelSize(R.dimen.status_bar_height) : 0;
  }

  public DisplayStyle getDisplayStyle(Section section) {
    DisplayStyle displayStyle;
    // A null section, or one without display options, gives NONE.
    if (section == null || !section.hasDisplayOptions()) {
      displayStyle = DisplayStyle.NONE;
    } else {
      displayStyle = section.getDisplayOptions().getDisplayStyle();
      // On non-tablets the phone style overrides the general one unless it is SAME_AS_TABLET;
      // tablets always use the general style.
      if (!getDeviceCategory().isTablet()
          && section.getDisplayOptions().getPhoneDisplayStyle() != DisplayStyle.SAME_AS_TABLET) {
        displayStyle = section.getDisplayOptions().getPhoneDisplayStyle();
      }
    }
    return displayStyle;
  }

  // Given a class like String and an array with entries like String, null, String ...
  // returns a new array with just the non-null entries.
  @SuppressWarnings("unchecked")
  public static <T> T[] filterNonNull(Class<? extends T> clazz, T[] src) {
    // A null source yields a new empty array whose component type is clazz.
    if (src == null) {
      return (T[]) Array.newInstance(clazz, 0);
    }
    int nonNullCount = 0;
    for (T srcElement : src) {
      if (srcElement != null) {
        nonNullCount++;
      }
    }
    // With no nulls the input array itself is returned, not a copy, so changes to the result also
    // change the input.
    if (nonNullCount == src.length) {
      return src;
    }
    // Array.newInstance gives the result the runtime component type clazz. Example: ["a", null,
    // "b"] counts 2 and returns ["a", "b"].
    T[] toReturn = (T[]) Array.newInstance(clazz, nonNullCount);
    int toReturnIndex = 0;
    for (int i = 0; i < src.length; i++) {
      if (src[i] != null) {
        toReturn[toReturnIndex++] = src[i];
      }
    }
    return toReturn;
  }
}
