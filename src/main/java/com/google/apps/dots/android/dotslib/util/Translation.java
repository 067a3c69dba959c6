/*
 * Lists the content languages the app supports, each backed by a Locale. It maps language codes
 * from subscriptions, applications, device settings or user preferences to one of these values.
 * fromLanguageCode is the shared lookup: it builds a code-to-value map on first use, tries the
 * exact code, then only the part before the first '-' or '_', and otherwise returns UNDEFINED.
 * getPreferred falls back to getDefault, which falls back to English. getVisible lists the values
 * offered to users.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Available translations. The helper functions for deriving a translation from a piece of content
 * can be found here.
 */
public enum Translation {
  ARABIC("ar"),
  BULGARIAN_BULGARIA("bg"),
  CATALAN("ca"),
  CZECH("cs"),
  DANISH("da"),
  GERMAN("de"),
  GREEK("el"),
  ENGLISH("en"),
  SPANISH("es"),
  FINNISH("fi"),
  FRENCH("fr"),
  HEBREW("iw"),
  HINDI("hi"),
  CROATIAN("hr"),
  HUNGARIAN("hu"),
  INDONESIAN("id"),
  ITALIAN("it"),
  JAPANESE("ja"),
  KOREAN("ko"),
  LITHUANIAN("lt"),
  LATVIAN("lv"),
  NORWEGIAN("no"),
  DUTCH("nl"),
  POLISH("pl"),
  PORTUGUESE("pt"),
  ROMANIAN("ro"),
  RUSSIAN("ru"),
  SLOVAK("sk"),
  SLOVENIAN("sl"),
  SERBIAN("sr"),
  SWEDISH("sv"),
  THAI("th"),
  /**
   * The three-letter code fil is stored as given, so lookups must use "fil".
   */
  TAGALOG("fil"),
  TURKISH("tr"),
  UKRAINIAN("uk"),
  VIETNAMESE("vi"),
  /**
   * Has a country, so its lookup keys are zh-CN and zh_CN rather than bare zh. Its display name
   * comes from a string resource.
   */
  CHINESE_SIMPLIFIED("zh", "CN", R.string.language_chinese_simplified),
  CHINESE_TRADITIONAL("zh", "TW", R.string.language_chinese_traditional),
  /**
   * The only value left out of getVisible, and the result whenever a code matches nothing.
   */
  UNDEFINED("und", "", -1, false);

  private final Locale locale;
  private final boolean visible;
  /**
   * -1 means the Locale's own display name is used.
   */
  private final int displayNameResource;
  private static final Map<String, Translation> BY_LANGUAGE_CODE = Maps.newHashMap();
  private static final List<Translation> VISIBLE = Lists.newArrayList();

  Translation(String language) {
    this(language, "");
  }

  Translation(String language, String country) {
    this(language, country, -1, true);
  }

  Translation(String language, String country, int displayNameResource) {
    this(language, country, displayNameResource, true);
  }

  Translation(String language, String country, int displayNameResource, boolean visible) {
    this.locale = new Locale(language, country);
    this.visible = visible;
    this.displayNameResource = displayNameResource;
  }

  public Locale getLocale() {
    return locale;
  }

  public String getDisplayName(Context context) {
    // Locale.getDisplayName renders the name in the device's default locale, not in the
    // translation's own language.
    return displayNameResource < 0 ? locale.getDisplayName() :
        context.getResources().getString(displayNameResource);
  }

  public String toLanguageCode() {
    return locale.toString();
  }

  /**
   * The map is filled only while it is empty, that is, on the first call.
   */
  public static Translation fromLanguageCode(String lc) {
    // Setup static lookup map lazily.
    if (BY_LANGUAGE_CODE.isEmpty()) {
      for (Translation t : Translation.values()) {
        Locale locale = t.getLocale();
        if (Strings.isNullOrEmpty(locale.getCountry())) {
          BY_LANGUAGE_CODE.put(t.toLanguageCode(), t);
        } else {
          // Both separator styles are stored, so zh-TW and zh_TW each resolve directly.
          BY_LANGUAGE_CODE.put(locale.getLanguage() + "-" + locale.getCountry(), t);
          BY_LANGUAGE_CODE.put(locale.getLanguage() + "_" + locale.getCountry(), t);
        }
        // The "he" alias points at HEBREW, whose enum code is iw.
        BY_LANGUAGE_CODE.put("id", INDONESIAN); // Alternate code for Indonesian.
        BY_LANGUAGE_CODE.put("he", HEBREW); // Alternate code for Hebrew.
      }
    }
    // For example, "fr_CA" misses the exact lookup, splits to "fr" and gives FRENCH. A bare "zh"
    // matches no key, since both Chinese entries carry a country, and gives UNDEFINED.
    Translation result = BY_LANGUAGE_CODE.get(lc);
    if (result == null) {
      // Might be a country-specialized locale, try to match the generic part.
      String[] components = lc.split("[-_]");
      if (components.length > 0) {
        result = BY_LANGUAGE_CODE.get(components[0]);
      }
    }
    if (result == null) {
      result = UNDEFINED;
    }
    return result;
  }

  /**
   * Returns null, not UNDEFINED, when the id has no APP_FAMILY part. A null subscription from the
   * cache gives UNDEFINED through fromSubscription.
   */
  public static Translation fromContentId(String contentId) {
    String subscriptionId =
        ObjectId.findIdOfType(contentId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
    if (subscriptionId == null) {
      return null;
    } else {
      DotsShared.Library.Subscription subscription =
          DotsDepend.subscriptionCache().get(subscriptionId);
      return fromSubscription(subscription);
    }
  }

  public static Translation fromSubscription(DotsShared.Library.Subscription subscription) {
    return subscription == null ? UNDEFINED : fromLanguageCode(subscription.getTranslationCode());
  }

  public static Translation fromApplication(DotsShared.Application app) {
    return app == null ? UNDEFINED : fromLanguageCode(app.getTranslationCode());
  }

  /**
   * For example, a device locale of pt_BR falls back to "pt" and gives PORTUGUESE, while an
   * unmatched locale gives ENGLISH, so this never returns UNDEFINED.
   */
  public static Translation getDefault() {
    String locale = Locale.getDefault().toString();
    Translation translation = fromLanguageCode(locale);
    if (translation == UNDEFINED) {
      translation = ENGLISH;
    }
    return translation;
  }

  /**
   * Also never UNDEFINED: an unmatched or unset preference falls through to getDefault.
   */
  public static Translation getPreferred() {
    LocalPreferences prefs = DotsDepend.prefs();
    Translation translation = fromLanguageCode(prefs.getPreferredLanguage());
    if (translation == UNDEFINED) {
      translation = getDefault();
    }
    return translation;
  }

  /**
   * The list is built once and returned as a read-only view. Hindi is dropped below API 14 unless
   * it is the device default.
   */
  public static List<Translation> getVisible() {
    // Initialize VISIBLE
    if (VISIBLE.isEmpty()) {

      // Let only visible values through:
      for (Translation t: Translation.values()) {
        if (t.visible) {
          VISIBLE.add(t);
        }
      }
      // Hindi only for supported OS (ICS/14+)
      Translation defaultTranslation = getDefault();
      if (defaultTranslation != HINDI && Build.VERSION.SDK_INT < 14) {
        VISIBLE.remove(HINDI);
      }
    }
    return Collections.unmodifiableList(VISIBLE);
  }
}
