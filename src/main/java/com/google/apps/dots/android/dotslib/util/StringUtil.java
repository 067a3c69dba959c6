package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.Adler32;

public class StringUtil {
  /**
   * goodFastHash picks a new seed each time the class loads, so getLongHash values differ between
   * runs and should not be stored.
   */
  static HashFunction hashFunction = Hashing.goodFastHash(64);

  private static final char SLUG_SEPARATOR = '_';
  private static final CharMatcher VALID_SLUG_CHARS = CharMatcher.javaLetterOrDigit()
      .or(CharMatcher.is(SLUG_SEPARATOR));

  public static long getChecksum(final String string) {
    final Adler32 checksum = new Adler32();
    checksum.update(string.getBytes());
    return checksum.getValue();
  }

  public static int getHash(String string) {
    // The Adler32 value fits in 32 bits; the cast keeps those bits, so values above
    // Integer.MAX_VALUE turn negative.
    return (int) StringUtil.getChecksum(string);
  }

  public static long getLongHash(String string) {
    synchronized (hashFunction) {
      return hashFunction.hashUnencodedChars(string).asLong();
    }
  }

    /**
     * @return the given string truncated to the given length with ellipsis added. Returns the
     *         string in its entirety if it is shorter than the given length.
     */
    public static String ellipsis(String string, int maxLength) {
        if (string != null && string.length() > maxLength) {
            // Keeps maxLength - 2 characters plus three dots, e.g. "abcdefgh" with 5 gives
            // "abc...".
            String shortendStr = string.substring(0, maxLength - 2);
            string = shortendStr + "...";
        }
        return string;
    }

  /** Slugs and URL-encodes a string, for use in URLs/folder names, analytics tracking, etc. */
  public static String slugAndEncode(String s) {
    String slugged = slug(s);
    try {
      // UTF-8 is always available on the JVM, so the catch is not expected to run.
      return URLEncoder.encode(slugged, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new Error("Could not construct analytics tracking path", e);
    }
  }

  /**
   * Lower-cases and replaces whitespace with underscores. Strips characters other than letters,
   * digits and underscores. Ensures resulting length does not exceed 32 characters.
   */
  public static String slug(String raw) {
    String slug = raw.toLowerCase();
    // Trims the ends and collapses each whitespace run to one underscore, e.g. "  Top  News "
    // becomes "top_news".
    slug = CharMatcher.whitespace().trimAndCollapseFrom(slug, SLUG_SEPARATOR);
    // Runs after the collapse, so dropped symbols can leave double underscores: "rock & roll"
    // becomes "rock__roll".
    slug = VALID_SLUG_CHARS.retainFrom(slug);
    // Limit to 32 characters
    final int MAX_SLUG_LENGTH = 32;
    if (slug.length() > MAX_SLUG_LENGTH) {
      slug = slug.substring(0, MAX_SLUG_LENGTH);
    }
    return slug;
  }

  /** Upper-cases the first character of the given string. */
  public static String capitalize(String s) {
    if (!Strings.isNullOrEmpty(s)) {
      char cap = Character.toUpperCase(s.charAt(0));
      // Rebuilds the string only when the first character changes; null and empty input are
      // returned as is.
      if (s.charAt(0) != cap) {
        s = cap + s.substring(1);
      }
    }
    return s;
  }

}
