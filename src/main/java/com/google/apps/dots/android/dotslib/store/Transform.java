/*
 * Holds an immutable image transform and converts it to and from a comma-separated string. Builder
 * fills nine fields, with -1 for width, height and scale meaning unset. toString emits the set
 * flags, scale and WxH size, plus a webp tag when supportsWebp is true, and parse reads the same
 * tokens back. The string omits noDownQuality, performance and purgeable, so parse always leaves
 * them false. equals compares every field except noDownQuality, and hashCode is taken from the
 * string form.
 */
package com.google.apps.dots.android.dotslib.store;

import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.common.base.Splitter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class that represents a transformation. A transformation can:
 *
 * <ul>
 *   <li>resize, with bounds specified by a width and a height.</li>
 *   <li>scale, with the scale specified as a factor.</li>
 * </ul>
 *
 * It can also request the original image, and carry the no-crop and no-upscale flags.
 */
public class Transform {


  private final static String NO_CROP = "nocrop";
  private final static String NO_UPSCALE = "noupscale";
  private final static String SCALE = "scale=";
  private final static String DELIMITER = ",";
  private final static String ORIGINAL_TEXT = "original";
  private final static String WEBP = "webp";

  /**
   * Read on every toString and parse call, so the string form differs between devices that do and
   * don't meet this test.
   */
  public static boolean supportsWebp() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !DotsDepend.isMagazines();
  }

  public static final Transform ORIGINAL = new Builder().original(true).build();

  /**
   * All fields are unset, so isNullTransform is true and toString gives an empty string or just
   * the webp tag.
   */
  public static final Transform NULL = new Builder().build();

  /**
   * Pieces are trimmed, so " nocrop , 100x50 " parses; an empty input yields one empty piece that
   * matches nothing.
   */
  private static final Splitter SPLITTER = Splitter.on(',').trimResults();
  /**
   * Digits only: "320x240" matches, while "320X240" and "-1x5" don't and are ignored.
   */
  private static final Pattern PATTERN = Pattern.compile("^(\\d+)x(\\d+)$");

  public boolean isNoCrop() {
    return noCrop;
  }

  public boolean isNoUpscale() {
    return noUpscale;
  }

  public boolean isNoDownQuality() {
    return noDownQuality;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public float getScale() {
    return scale;
  }

  /**
   * Both sides must be set; a width with height -1 is not a resize and toString leaves the size
   * out.
   */
  public boolean isResizeTransform() {
    return width != -1 && height != -1;
  }

  public boolean isScaleTransform() {
    return scale != -1.0f;
  }

  /**
   * The original flag is not checked, so ORIGINAL counts as a null transform here.
   */
  public boolean isNullTransform() {
    return !isResizeTransform() && !isScaleTransform();
  }

  public boolean getPerformance() {
    return performance;
  }

  public  boolean getPurgeable() {
    return purgeable;
  }

  private final boolean noCrop;
  private final boolean noUpscale;
  private final boolean noDownQuality;
  private final int width;
  private final int height;
  private final float scale;
  private final boolean original;
  private final boolean performance;
  private final boolean purgeable;

  private Transform(
      int width,
      int height,
      boolean noCrop,
      boolean noUpscale,
      boolean noDownQuality,
      float scale,
      boolean original,
      boolean performance,
      boolean purgeable) {
    this.noCrop = noCrop;
    this.noUpscale = noUpscale;
    this.noDownQuality = noDownQuality;
    this.width = width;
    this.height = height;
    this.scale = scale;
    this.original = original;
    this.performance = performance;
    this.purgeable = purgeable;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof Transform) {
      Transform o = (Transform) other;
      // noDownQuality is left out, so transforms that differ only in that flag are equal.
      return width == o.width &&
          height == o.height &&
          noCrop == o.noCrop &&
          noUpscale == o.noUpscale &&
          scale == o.scale &&
          original == o.original &&
          performance == o.performance &&
          purgeable == o.purgeable;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Consistent with equals because every field toString reads is compared there.
    return toString().hashCode();
  }

  public String toString() {
    final StringBuilder sb = new StringBuilder();
    final String res;
    // The original flag overrides every other field: the string is just the webp tag or
    // "original".
    if (original) {
      res = supportsWebp() ? WEBP : ORIGINAL_TEXT;
    } else {
      if (noCrop) {
        sb.append(NO_CROP).append(DELIMITER);
      }
      if (noUpscale) {
        sb.append(NO_UPSCALE).append(DELIMITER);
      }
      if (scale != -1.0f) {
        // Float's own formatting is used, so 0.5f gives "scale=0.5" and 2f gives "scale=2.0".
        sb.append(SCALE).append(scale).append(DELIMITER);
      }
      if (width != -1 && height != -1) {
        sb.append(width).append("x").append(height).append(DELIMITER);
      }
      if (supportsWebp()) {
        sb.append(WEBP).append(DELIMITER);
      }

      // Drops the trailing comma: noCrop with 100x50 and webp support gives "nocrop,100x50,webp".
      res = sb.length() == 0 ? "" : sb.substring(0, sb.length() - DELIMITER.length());
    }
    return res;
  }

  public static Transform parse(final String transform) throws DotsStoreException {
    final Transform res;
    try {
      int width = -1;
      int height = -1;
      // crop and upscale are passed as the noCrop and noUpscale arguments.
      boolean crop = false;
      boolean upscale = false;
      boolean noDownQuality = false;
      float scale = -1.0f;
      boolean original = false;
      boolean performance = false;
      boolean purgeable = false;

      // Only a whole-string match returns the shared ORIGINAL; "webp" on a device without support
      // falls through, is ignored as a token and gives all defaults.
      if ((supportsWebp() && WEBP.equalsIgnoreCase(transform))
          || ORIGINAL_TEXT.equalsIgnoreCase(transform)) {
        res = ORIGINAL;
      } else {
        for (final String elem : SPLITTER.split(transform)) {
          if (NO_CROP.equalsIgnoreCase(elem)) {
            crop = true;
          } else if (NO_UPSCALE.equalsIgnoreCase(elem)) {
            upscale = true;
          } else if (elem.startsWith(SCALE)) {
            scale = Float.parseFloat(elem.substring(SCALE.length()));
          } else {
            // Unrecognised parts are ignored.
            final Matcher matcher = PATTERN.matcher(elem);
            if (matcher.matches()) {
              // A later size token overrides an earlier one, and digits past int range such as
              // "99999999999x1" throw NumberFormatException.
              width = Integer.parseInt(matcher.group(1));
              height = Integer.parseInt(matcher.group(2));
            }
          }
        }
        res = new Transform(width, height, crop, upscale, noDownQuality, scale, original, performance, purgeable);
      }
    } catch (NumberFormatException exc) {
      // Malformed scale or size numbers become a checked DotsStoreException carrying the input and
      // the cause.
      throw new DotsStoreException("Exception parsing transform: " + transform, exc);
    }

    return res;
  }

  /**
   * Builder for building instances of {@link Transform}
   */
  public static class Builder {

    private boolean noDownQuality;
    private boolean noCrop;
    private boolean noUpscale;
    /**
     * -1 marks width, height and scale as unset, matching the tests in Transform.
     */
    private int width = -1;
    private int height = -1;
    private float scale = -1.0f;
    private boolean original;
    private boolean performance;
    private boolean purgeable;

    public Builder() {}

    /**
     * Takes an existing Transform and initializes this builder to it.
     */
    public Builder(Transform target) {
      // All nine fields are copied, so calling build() right away yields an equal Transform.
      this.noCrop = target.noCrop;
      this.noUpscale = target.noUpscale;
      this.noDownQuality = target.noDownQuality;
      this.width = target.width;
      this.height = target.height;
      this.scale = target.scale;
      this.original = target.original;
      this.performance = target.performance;
      this.purgeable = target.purgeable;
    }

    /**
     * Build a transform using this builder's settings.
     */
    public Transform build() {
      return new Transform(width, height, noCrop, noUpscale, noDownQuality, scale, original,
          performance, purgeable);
    }

    /**
     * Sets the no-down-quality flag.
     */
    public Builder noDownQuality(boolean value) {
      noDownQuality = value;
      return this;
    }

    /**
     * Whether to skip cropping the image to fit the width and height.
     */
    public Builder noCrop(boolean value) {
      noCrop = value;
      return this;
    }

    /**
     * Whether to skip up-scaling of the image.
     */
    public Builder noUpscale(boolean value) {
      noUpscale = value;
      return this;
    }

    public Builder scale(float value) {
      scale = value;
      return this;
    }

    public Builder dimensions(Dimensions dimensions) {
      return dimensions(dimensions.width, dimensions.height);
    }

    /**
     * Passing -1 for either side turns resizing off.
     */
    public Builder dimensions(int width, int height) {
      this.width = width;
      this.height = height;
      return this;
    }

    public Builder original(boolean value) {
      original = value;
      return this;
    }

    public Builder performance(boolean performance) {
      this.performance = performance;
      return this;
    }

    public Builder purgeable(boolean purgeable) {
      this.purgeable = purgeable;
      return this;
    }
  }
}
