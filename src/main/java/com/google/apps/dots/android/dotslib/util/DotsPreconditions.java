package com.google.apps.dots.android.dotslib.util;

import android.text.TextUtils;

/**
 * Simple static methods to be called at the start of your own methods to verify correct arguments.
 * If a check fails, an {@link IllegalArgumentException} is thrown.
 */
public final class DotsPreconditions {
  private DotsPreconditions() {
  }

  /**
   * Checks that the String is not null and not empty.
   *
   * @param argument the String to test.
   * @return The argument.
   * @throws IllegalArgumentException if the argument is null or empty.
   */
  public static String checkNotEmpty(String argument) {
    // Both null and "" fail this check. A whitespace string such as " " passes.
    if (TextUtils.isEmpty(argument)) {
      throw new IllegalArgumentException();
    }
    return argument;
  }

  /**
   * Checks that the String is not null and not empty.
   *
   * @param argument the String to test.
   * @param errorMessage the exception message to use if the check fails.
   * @return The argument.
   * @throws IllegalArgumentException if the argument is null or empty.
   */
  public static String checkNotEmpty(String argument, Object errorMessage) {
    // A null errorMessage becomes the message "null".
    if (TextUtils.isEmpty(argument)) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return argument;
  }

  /**
   * Checks that the first String equals the second one.
   *
   * @param first the expected String.
   * @param second the String to test.
   * @return The second argument.
   * @throws IllegalArgumentException if the arguments are not equal.
   */
  public static String checkEquals(String first, String second) {
    // Two nulls count as equal and pass. A null against "" fails.
    if (!TextUtils.equals(first, second)) {
      throw new IllegalArgumentException();
    }
    return second;
  }

  /**
   * Checks that the first String equals the second one.
   *
   * @param first the expected String.
   * @param second the String to test.
   * @param errorMessage the exception message to use if the check fails.
   * @return The second argument.
   * @throws IllegalArgumentException if the arguments are not equal.
   */
  public static String checkEquals(String first, String second, Object errorMessage) {
    // Returns the tested value, so the call can wrap an expression inline.
    if (!TextUtils.equals(first, second)) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return second;
  }
}
