/*
 * Holds a position on a page as either a fraction or a page number. The factories and setters set
 * one and null the other, while the two-argument constructor and copyFrom store both as given.
 * fromString chooses by whether the text contains a dot: "0.5" becomes fraction 0.5, "3" becomes
 * page 3, and "1.5" or "-2" throw IllegalArgumentException. toString prints the fraction if set,
 * otherwise the number, otherwise an empty string.
 */
package com.google.apps.dots.android.app.util;

import com.google.common.base.Strings;

/**
 * Struct for storing a location on a page. Can be either a page number or a fractional value in [0,
 * 1].
 */
public class PageLocation {
  private static final String PARSE_ERROR_MESSAGE = "Invalid PageLocation format." +
      " Expecting either a float in [0, 1] or a positive integer.";

  public PageLocation() {
    this(null, null);
  }

  public PageLocation(Float pageFraction, Integer pageNumber) {
    this.pageFraction = pageFraction;
    this.pageNumber = pageNumber;
  }

  public static PageLocation fromFraction(float pageFraction) {
    return new PageLocation(pageFraction, null);
  }

  public static PageLocation fromNumber(int pageNumber) {
    return new PageLocation(null, pageNumber);
  }

  public static PageLocation fromString(String s) throws IllegalArgumentException {
    if (Strings.isNullOrEmpty(s)) {
      // An empty string yields fraction 0, not a cleared location.
      return PageLocation.fromFraction(0);
    }

    // Text without a dot, such as "1e-3", takes the integer branch and fails parseInt.
    if (s.indexOf('.') >= 0) {
      try {
        float pageFraction = Float.parseFloat(s);
        if (pageFraction < 0 || pageFraction > 1) {
          throw new IllegalArgumentException(PARSE_ERROR_MESSAGE);
        }
        return PageLocation.fromFraction(pageFraction);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(PARSE_ERROR_MESSAGE, e);
      }
    } else {
      try {
        int pageNumber = Integer.parseInt(s);
        // Page 0 passes this check.
        if (pageNumber < 0) {
          throw new IllegalArgumentException(PARSE_ERROR_MESSAGE);
        }
        return PageLocation.fromNumber(pageNumber);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(PARSE_ERROR_MESSAGE, e);
      }
    }
  }

  public void copyFrom(PageLocation otherPageLocation) {
    pageFraction = otherPageLocation.pageFraction;
    pageNumber = otherPageLocation.pageNumber;
  }

  /**
   * Returns 0 both when nothing is set and when only a page number is set.
   */
  public float getNonNullPageFraction() {
    return pageFraction == null ? 0 : pageFraction;
  }

  public Float getPageFraction() {
    return pageFraction;
  }

  public Integer getPageNumber() {
    return pageNumber;
  }

  /**
   * setPageFraction does no range check, so a negative fraction stored there fails this test.
   */
  public boolean hasValidPageFraction() {
    return pageFraction != null && pageFraction >= 0;
  }

  public boolean hasValidPageNumber() {
    return pageNumber != null && pageNumber >= 0;
  }

  public void clear() {
    pageFraction = null;
    pageNumber = null;
  }

  public void setPageFraction(float pageFraction) {
    this.pageFraction = pageFraction;
    this.pageNumber = null;
  }

  public void setPageNumber(int pageNumber) {
    this.pageFraction = null;
    this.pageNumber = pageNumber;
  }

  @Override
  public String toString() {
    return pageFraction == null && pageNumber == null ? "" : String.format("%s",
        pageFraction != null ? pageFraction.toString() : pageNumber.toString());
  }

  /**
   * If the constructor sets both fields, toString and the getters still report both, and toString
   * prints the fraction.
   */
  private Float pageFraction;
  private Integer pageNumber;
}
