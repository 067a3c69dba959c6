package com.google.apps.dots.android.app.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.Adler32;

public class StringUtil {

  /**
   * Returns the Adler32 checksum of a String
   */
  public static long getChecksum(String str) {
    Adler32 checksum = new Adler32();
    // getBytes uses the platform default charset, so the checksum can differ across charsets for
    // non-ASCII text.
    checksum.update(str.getBytes());
    return checksum.getValue();
  }

  /**
   * Returns the int hashcode of a String created using the Adler32 algorithm
   */
  public static int getHash(String str) {
    // Adler32 fits in 32 bits, so the cast keeps every bit but can give a negative int.
    return (int) getChecksum(str);
  }

  /**
   * Returns the 64-bit hashcode of a String created using a fast 64-bit hash function
   */
  static HashFunction hashFunction = Hashing.goodFastHash(64);
  /**
   * goodFastHash may pick a different seed in each process, so these values should not be
   * persisted.
   */
  public static long getLongHash(String str) {
    synchronized (hashFunction) {
      return hashFunction.hashString(str).asLong();
    }
  }

  /**
   * Keeps limit - 2 chars plus three dots, so a 20-char string at limit 10 becomes 11 chars. A
   * limit below 2 makes substring throw.
   */
  public static String ellipsis(String str, int limit) {
    if ((str != null) && (str.length() > limit)) {
      String shortendStr = str.substring(0, limit - 2);
      str = shortendStr + "...";
    }
    return str;
  }

  /** Constructs a URI-safe slug from the given string. */
  public static String slugAndEncode(String rawSlug) {
    String slug = slug(rawSlug);
    try {
      // UTF-8 is always supported, so the catch is not expected to run.
      return URLEncoder.encode(slug, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new Error("Could not construct analytics tracking path", e);
    }
  }

  private static final char SLUG_SEPARATOR = '_';

  private static final CharMatcher VALID_SLUG_CHARS =
      CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.is(SLUG_SEPARATOR));

  public static String slug(String rawSlug) {
    String slug = rawSlug.toLowerCase();
    // Whitespace runs become one '_' and ends are trimmed, then other punctuation is dropped, e.g.
    // "  Top Stories! " becomes "top_stories". Null input throws.
    slug = CharMatcher.WHITESPACE.trimAndCollapseFrom(slug, SLUG_SEPARATOR);
    slug = VALID_SLUG_CHARS.retainFrom(slug);

    // Truncate overly long slugs.
    int maxSlugLength = 32;
    if (slug.length() > maxSlugLength) {
      slug = slug.substring(0, maxSlugLength);
    }
    return slug;
  }

  /**
   * Uppercases the first character of the given string.
   */
  public static String capitalize(String s) {
    // Null and empty strings are returned unchanged. Only the first char can change.
    if (!Strings.isNullOrEmpty(s)) {
      char first = s.charAt(0);
      char capitalized = Character.toUpperCase(first);
      if (first != capitalized) {
        s = capitalized + s.substring(1);
      }
    }
    return s;
  }
}
