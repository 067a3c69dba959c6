/*
 * An immutable image transform that converts to and from a comma-separated string such as
 * "nocrop,200x100,webp". Width, height and scale use -1 for unset. Builder sets fields directly,
 * and parse reverses toString for crop, upscale, scale and size. The noDownQuality, performance
 * and purgeable flags never appear in the string, so parse always leaves them false.
 */
package com.google.apps.dots.android.app.store;

import android.os.Build;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Dimensions;
import com.google.common.base.Splitter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable Transform class. Use a Transform.Builder to construct Transforms.
 *
 * Transforms are parsed and converted to strings by the {@link #parse} and {@link #toString()}
 * methods.
 */
public class Transform {

  private static final String ORIGINAL_TEXT = "original";
  private static final String NO_CROP = "nocrop";
  private static final String NO_UPSCALE = "noupscale";
  private static final String SCALE = "scale=";
  private static final String WEBP = "webp";
  private static final String DELIMITER = ",";

  // Convenience Transforms.
  public static final Transform ORIGINAL = new Builder().original(true).build();
  /**
   * NULL has no size or scale, so isNullTransform is true for it.
   */
  public static final Transform NULL = new Builder().build();

  private static final Splitter SPLITTER = Splitter.on(',').trimResults();
  /**
   * This matches a whole token of digits only, such as "200x100", so a negative size or extra text
   * does not match.
   */
  private static final Pattern PATTERN = Pattern.compile("^(\\d+)x(\\d+)$");

  private final boolean noCrop, noUpscale, noDownQuality;
  private final int width, height;
  private final float scale;
  private final boolean original, performance, purgeable;

  private Transform(int width, int height, boolean noCrop, boolean noUpscale, boolean noDownQuality,
      float scale, boolean original, boolean performance, boolean purgeable) {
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
   * Both dimensions must be set; a transform with only one of them is not a resize transform.
   */
  public boolean isResizeTransform() {
    return width != -1 && height != -1;
  }

  public boolean isScaleTransform() {
    return scale != -1;
  }

  public boolean isNullTransform() {
    return !(isResizeTransform() || isScaleTransform());
  }

  public boolean getPerformance() {
    return performance;
  }

  public boolean getPurgeable() {
    return purgeable;
  }

  @Override
  public boolean equals(Object thatObj) {
    // noDownQuality is not compared. The compared fields, plus supportsWebp, decide toString, so
    // equal transforms produce equal strings and hashCode stays consistent.
    if (thatObj instanceof Transform) {
      Transform that = (Transform) thatObj;
      return
          this.width == that.width && this.height == that.height &&
              this.noCrop == that.noCrop && this.noUpscale == that.noUpscale &&
              this.scale == that.scale && this.original == that.original
              && this.performance == that.performance && this.purgeable == that.purgeable;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  public static boolean supportsWebp() {
    // Requires API level 14 or higher and the app not running as magazines.
    return Build.VERSION.SDK_INT >= 14 && !DotsDepend.getInstance(AndroidUtil.class).isMagazines();
  }

  @Override
  public String toString() {
    StringBuilder strBuilder = new StringBuilder();
    String gaeTransformParams;
    if (original) {
      // Look for original or webp
      gaeTransformParams = supportsWebp() ? WEBP : ORIGINAL_TEXT;
    } else {
      if (noCrop) {
        strBuilder.append(NO_CROP).append(DELIMITER);
      }
      if (noUpscale) {
        strBuilder.append(NO_UPSCALE).append(DELIMITER);
      }
      if (scale != -1) {
        strBuilder.append(SCALE).append(scale).append(DELIMITER);
      }
      if (width != -1 && height != -1) {
        strBuilder.append(width).append("x").append(height).append(DELIMITER);
      }
      if (supportsWebp()) {
        strBuilder.append(WEBP).append(DELIMITER);
      }
      // This drops the trailing delimiter. For example, noCrop with 200x100 and WebP support gives
      // "nocrop,200x100,webp"; with no fields set and no WebP support the result is "".
      gaeTransformParams = strBuilder.length() == 0 ? "" : strBuilder.substring(0,
          strBuilder.length() - DELIMITER.length());
    }
    return gaeTransformParams;
  }

  /**
   * "webp" maps to ORIGINAL only when WebP is supported. Unknown tokens are skipped, and the
   * "scale=" prefix is case-sensitive while the flag tokens are not. A bad number, such as
   * "scale=abc" or a size too large for int, is rethrown as DotsStoreException.
   */
  public static Transform parse(String transformStr) throws DotsStoreException {
    boolean original, performance, purgeable, noCrop, noUpscale, noDownQuality;
    noCrop = noUpscale = noDownQuality = original = performance = purgeable = false;
    float scale = -1.0f;
    int width, height;
    width = height = -1;
    try {
      if ((supportsWebp() && WEBP.equalsIgnoreCase(transformStr)) || ORIGINAL_TEXT
          .equalsIgnoreCase(transformStr)) {
        return ORIGINAL;
      }
      // Parsing "nocrop,200x100,webp" takes a pass per token: "nocrop" sets noCrop, "200x100" sets
      // width 200 and height 100, and "webp" matches nothing and is skipped.
      for (String transform : SPLITTER.split(transformStr)) {
        if (NO_CROP.equalsIgnoreCase(transform)) {
          noCrop = true;
        } else if (NO_UPSCALE.equalsIgnoreCase(transform)) {
          noUpscale = true;
        } else if (transform.startsWith(SCALE)) {
          scale = Float.parseFloat(transform.substring(SCALE.length()));
        } else {
          Matcher matcher = PATTERN.matcher(transform);
          if (matcher.matches()) {
            width = Integer.parseInt(matcher.group(1));
            height = Integer.parseInt(matcher.group(2));
          }
        }
      }
      return new Transform(width, height, noCrop, noUpscale, noDownQuality, scale, original,
          performance, purgeable);
    } catch (NumberFormatException nfe) {
      throw new DotsStoreException("Exception parsing transform: " + transformStr, nfe);
    }
  }

  /**
   * The defaults match NULL. The copying constructor takes every field, including the flags that
   * toString drops, so callers can change one field of an existing transform.
   */
  public static class Builder {

    private boolean noCrop, noUpscale, noDownQuality;
    private int width = -1;
    private int height = -1;
    private float scale = -1;
    private boolean original, performance, purgeable;

    public Builder() {
    }

    public Builder(Transform target) {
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

    public Transform build() {
      return new Transform(width, height, noCrop, noUpscale, noDownQuality, scale, original,
          performance, purgeable);
    }

    public Builder noDownQuality(boolean val) {
      this.noDownQuality = val;
      return this;
    }

    public Builder noCrop(boolean val) {
      this.noCrop = val;
      return this;
    }

    public Builder noUpscale(boolean val) {
      this.noUpscale = val;
      return this;
    }

    public Builder scale(float val) {
      this.scale = val;
      return this;
    }

    public Builder dimensions(Dimensions dims) {
      return dimensions(dims.width, dims.height);
    }

    public Builder dimensions(int width, int height) {
      this.width = width;
      this.height = height;
      return this;
    }

    public Builder original(boolean val) {
      this.original = val;
      return this;
    }

    public Builder performance(boolean val) {
      this.performance = val;
      return this;
    }

    public Builder purgeable(boolean val) {
      this.purgeable = val;
      return this;
    }
  }
}
