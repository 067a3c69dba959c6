/*
 * Holds a reading position as either a fraction of the content or a page number. The setters clear
 * the other field, but the two-argument constructor and copyFrom can leave both set, in which case
 * toString prints the fraction. fromString reads the toString form back. equals and hashCode
 * compare both fields, so fromFraction(x) never equals fromNumber(n).
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * Utility class for storing and manipulating page locations. These locations can be either
 * fractions (float amounts) or page numbers, as both are used in the app.
 */
public class PageLocation {
  private static final String PARSE_ERROR_MESSAGE =
      "Invalid PageLocation format. "
          + "Expecting either a float in [0, 1] or a positive integer.";

  private Float pageFraction;
  private Integer pageNumber;

  public PageLocation(Float pageFraction, Integer pageNumber) {
    this.pageFraction = pageFraction;
    this.pageNumber = pageNumber;
  }

  public PageLocation() {
    this(null, null);
  }

  public static PageLocation fromFraction(Float pageFraction) {
    return new PageLocation(pageFraction, null);
  }

  public static PageLocation fromNumber(Integer pageNumber) {
    return new PageLocation(null, pageNumber);
  }

  /**
   * Returns a new PageLocation with values parsed from the given string
   * 
   * @throws IllegalArgumentException if the string is non-empty but cannot be parsed as under the
   *         format described in {@link PageLocation}
   */
  public static PageLocation fromString(String in) throws IllegalArgumentException {
    PageLocation p;
    // A null or empty string becomes fraction 0, not the cleared state. As a result, a cleared
    // location prints "" but reads back as fromFraction(0f).
    if (Strings.isNullOrEmpty(in)) {
      p = fromFraction(0f);
    } else if (in.indexOf('.') >= 0) {
      try {
        Float v = Float.parseFloat(in);
        if (v < 0 || v > 1) {
          throw new IllegalArgumentException(PARSE_ERROR_MESSAGE);
        }
        p = fromFraction(v);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException(PARSE_ERROR_MESSAGE, ex);
      }
    } else {
      try {
        Integer v = Integer.parseInt(in);
        // Zero is accepted; "-2" is rejected.
        if (v < 0) {
          throw new IllegalArgumentException(PARSE_ERROR_MESSAGE);
        }
        p = fromNumber(v);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException(PARSE_ERROR_MESSAGE, ex);
      }
    }
    return p;
  }

  public void copyFrom(PageLocation other) {
    pageFraction = other.pageFraction;
    pageNumber = other.pageNumber;
  }

  public float getNonNullPageFraction() {
    // Reads as 0 both when nothing is set and when only a page number is set.
    return pageFraction == null ? 0f : pageFraction;
  }

  public Float getPageFraction() {
    return pageFraction;
  }

  public Integer getPageNumber() {
    return pageNumber;
  }

  public boolean hasValidPageFraction() {
    // Only the lower bound is checked, so a fraction of 2f set through setPageFraction still
    // counts as valid.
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
    pageNumber = null;
  }

  public void setPageNumber(int pageNumber) {
    pageFraction = null;
    this.pageNumber = pageNumber;
  }

  @Override
  public String toString() {
    return (pageFraction == null && pageNumber == null) ? "" :
        (pageFraction != null ? pageFraction.toString() : pageNumber.toString());
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof PageLocation
        && Objects.equal(((PageLocation) obj).pageFraction, pageFraction)
        && Objects.equal(((PageLocation) obj).pageNumber, pageNumber);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(pageFraction, pageNumber);
  }

}
