package com.google.apps.dots.android.dotslib.util;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class UriUtil {

  /**
   * "True" is stored as "1"; isParamTrue accepts exactly "1" and nothing else.
   */
  private static final String VALUE_TRUE = "1";

  /**
   * Mark a {@link android.net.Uri} with a particular param.
   */
  public static Uri markParam(Uri uri, String param, String value) {
    // Appends rather than replaces, so an existing param of the same name stays; getQueryParameter
    // returns the first value.
    return uri.buildUpon()
        .appendQueryParameter(param, value)
        .build();
  }

  /**
   * Mark a {@link android.net.Uri} with a particular param and the value {@code true}.
   */
  public static Uri markParamTrue(Uri uri, String param) {
    return markParam(uri, param, VALUE_TRUE);
  }

  /**
   * Check whether a {@link android.net.Uri} contains a param, whose value is {@code true}.
   */
  public static boolean isParamTrue(Uri uri, String param) {
    String value = uri.getQueryParameter(param);
    return VALUE_TRUE.equals(value);
  }

  /**
   * Strip all params from a {@link android.net.Uri}.
   */
  public static Uri stripParams(Uri uri) {
    // Removes the whole query; scheme, path and fragment are kept.
    return uri.buildUpon().query(null).build();
  }

  /**
   * Like {@link #getStringQueryParameterQuietly(Uri, String)}, but parses the value as an
   * integer. Quietly returns null when something goes wrong.
   */
  public static Integer getIntQueryParameterQuietly(Uri uri, String key) {
    String value = getStringQueryParameterQuietly(uri, key);
    if (value != null) {
      try {
        return Integer.valueOf(value);
      } catch (NumberFormatException ignored) {
      }
    }
    return null;
  }

  /**
   * Like {@link #getStringQueryParameterQuietly(Uri, String)}, but parses the value as a
   * float. Quietly returns null when something goes wrong.
   */
  public static Float getFloatQueryParameterQuietly(Uri uri, String key) {
    String value = getStringQueryParameterQuietly(uri, key);
    if (value != null) {
      try {
        return Float.valueOf(value);
      } catch (NumberFormatException ignored) {
      }
    }
    return null;
  }

  /**
   * Does the same job as {@link Uri#getQueryParameter(String)}, but:
   * 1) Treats '+' as a space before API 16.
   * 2) Quietly returns null when something goes wrong.
   */
  public static String getStringQueryParameterQuietly(Uri uri, String key) {
    String value = null;
    // A null uri or key, or an opaque uri, yields null instead of throwing.
    if (uri != null && key != null && uri.isHierarchical()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        value = uri.getQueryParameter(key);
      } else {
        String query = uri.getEncodedQuery();
        if (Strings.isNullOrEmpty(query)) {
          value = uri.getQueryParameter(key);
        } else {
          // Encode '+' as a space before parsing the query.
          Uri.Builder builder = uri.buildUpon().encodedQuery(query.replace("+", "%20"));
          value = builder.build().getQueryParameter(key);
        }
      }
    }
    return value;
  }

  @SuppressLint("NewApi")
  public static Set<String> getQueryParameterNames(Uri uri) {
    Set<String> result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      result = uri.getQueryParameterNames();
    } else if (uri.isOpaque()) {
      throw new UnsupportedOperationException("This isn't a hierarchical URI.");
    } else {
      String query = uri.getEncodedQuery();
      if (query == null) {
        return Collections.emptySet();
      } else {
        result = new LinkedHashSet<String>();
        int start = 0;

        // For "a=1&b&a=2" the result is {a, b}: the set keeps first-seen order and drops
        // duplicates. A trailing '&' adds nothing, but "a&&b" adds an empty name.
        do {
          int next = query.indexOf('&', start);
          int end = next == -1 ? query.length() : next;

          // Find the '='.
          int separator = query.indexOf('=', start);
          // An '=' past this pair's '&' belongs to a later pair, so a name without a value runs to
          // the '&'.
          if (separator > end || separator == -1) {
            separator = end;
          }

          // Extract the name.
          String name = query.substring(start, separator);
          result.add(Uri.decode(name));

          // Move start to end of name and find next.
          start = end + 1;
        } while (start < query.length());

        result = Collections.unmodifiableSet(result);
      }
    }
    return result;
  }

}
