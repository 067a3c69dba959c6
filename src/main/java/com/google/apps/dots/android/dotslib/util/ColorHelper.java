/*
 * Does colour arithmetic on packed ARGB ints: luma-based light and dark tests, blending, alpha
 * helpers, grayscale tint filters and parsing of colour strings. The background lookup runs from
 * section to template to string. getSectionBackgroundColor asks util for the template,
 * getTemplateBackgroundColor extracts its string, and parseBackgroundColor converts it, with null
 * at any step meaning no colour. Only that template lookup needs the AndroidUtil instance.
 */
package com.google.apps.dots.android.dotslib.util;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.google.apps.dots.android.dotslib.R;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

public class ColorHelper {

  private final AndroidUtil util;

  public ColorHelper(AndroidUtil androidUtil) {
  	util = androidUtil;
  }

  public boolean isLight(int color) {
    int nThreshold = 70;
    // Light means luma above 185. White (luma 255) gives 0 < 70, so it is light. Mid grey 128
    // gives 127, so it is not.
    return (255 - getBgDelta(color)) < nThreshold;
  }

  public boolean isDark(int color) {
    int nThreshold = 5;
    // Only near-black colours qualify, with luma 0 to 4.
    return getBgDelta(color) < nThreshold;
  }

  public static boolean isTransparent(int color) {
    return Color.alpha(color) == 0;
  }

  private int getBgDelta(int color) {
    // Uses the Rec. 601 luma weights, so the result lies in 0..255 and ignores alpha.
    return (int) (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114);
  }

  public int getLighter(int srcColor, float ratio) {
    // Blends toward white. For ratio 0.25 and red 100: 255*0.25 + 100*0.75 = 138.75, which
    // truncates to 138. The result is always opaque.
    return multiply(0xffffffff, ratio, srcColor, 1 - ratio);
  }

  public int addTransparency(int srcColor, int alpha) {
    return Color.argb(alpha, Color.red(srcColor), Color.green(srcColor), Color.blue(srcColor));
  }

  public static int applyAlpha(int srcColor, int alpha) {
    // Scales the existing alpha rather than replacing it. For alpha 128 applied to source alpha
    // 128: 128*128/255 = 64.
    return Color.argb(
        Color.alpha(srcColor) * alpha / 255, Color.red(srcColor), Color.green(srcColor),
        Color.blue(srcColor));
  }

  // Darken or lighten a color using color channel multiplication (call with values
  // between 0 and 1)
  public int multiply(int srcColor, float factor, int targetColor, float targetFactor) {
    // Get red, green, blue data values for each color
    int r1 = Color.red(srcColor);
    int g1 = Color.green(srcColor);
    int b1 = Color.blue(srcColor);
    int r2 = Color.red(targetColor);
    int g2 = Color.green(targetColor);
    int b2 = Color.blue(targetColor);

    // Perform factored interpolation between the two colors for final color
    float r = ((r1 * factor) + (r2 * targetFactor));
    float g = ((g1 * factor) + (g2 * targetFactor));
    float b = ((b1 * factor) + (b2 * targetFactor));
    // Channels truncate and are capped only at 255, so factors summing above 1 saturate. Alpha is
    // dropped and the result is opaque.
    return Color.rgb(Math.min((int) r, 255), Math.min((int) g, 255), Math.min((int) b, 255));
  }

  /**
   * Returns the background color if set in the DisplayTemplate for this Section, null otherwise.
   */
  public Integer getSectionBackgroundColor(DotsShared.Section section) {
    Integer backgroundColor = null;
    if (section != null && section.hasDisplayOptions()) {
      DotsShared.DisplayTemplate.Template template =
          util.getCorrectTemplate(section.getDisplayOptions().getDisplayTemplate());
      backgroundColor = getTemplateBackgroundColor(template);
    }
    return backgroundColor;
  }

  /** Returns the background color of a template if it exists. */
  public Integer getTemplateBackgroundColor(DotsShared.DisplayTemplate.Template template) {
    String colorHexString = null;
    if (template != null && template.hasBackgroundColor()) {
      colorHexString = template.getBackgroundColor();
    }
    // A missing template or colour passes null, which parseBackgroundColor maps to null.
    return parseBackgroundColor(colorHexString);
  }

  /** Returns a color int for the given background color string if possible. */
  public Integer parseBackgroundColor(String backgroundColor) {
    Integer color = null;
    try {
      if (!Strings.isNullOrEmpty(backgroundColor)) {
        // Color.parseColor throws IllegalArgumentException for unrecognised strings, which the
        // catch below turns into a null result.
        color = Color.parseColor(backgroundColor);
      }
    } catch (IllegalArgumentException e) {
      // swallow, bad color value
    }
    return color;
  }

  public static ColorFilter getColorFilter(int color) {
    ColorMatrix grayscaleColorMatrix = new ColorMatrix();
    grayscaleColorMatrix.setSaturation(0);

    // Normalises each channel of the tint to 0..1. For 0xFF8040, rf is about 1.0, gf about 0.5 and
    // bf about 0.25.
    float rf = ((color & 0x00ff0000) >> 16) / 255.0f;
    float gf = ((color & 0x0000ff00) >> 8) / 255.0f;
    float bf = (color & 0x000000ff) / 255.0f;
    // Row-major 4x5 matrix: R' = rf*R + 1, G' = gf*G + 1, B' = bf*B + 1, A' = A. A gray pixel of
    // value v therefore becomes the tint scaled by v/255.
    float[] colorArray =
        {
            rf, 0, 0, 0, 1, 0, gf, 0, 0, 1, 0, 0, bf, 0, 1, 0, 0, 0, 1, 0
        };
    ColorMatrix filter = new ColorMatrix(colorArray);
    ColorMatrix colorMatrix = new ColorMatrix();
    // setConcat(filter, gray) applies the grayscale matrix first and the tint second.
    colorMatrix.setConcat(filter, grayscaleColorMatrix);
    ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

    return colorFilter;
  }

  private static final int[] BACKGROUND_COLOR_ARRAY = {
    R.color.background_blue,
    R.color.background_green,
    R.color.background_red
  };

  public static int getBackgroundColorResId(int hashCode) {
    // Maps any hash to one of three resources. A hash of -7 gives 7 % 3 = 1, which selects
    // background_green.
    return BACKGROUND_COLOR_ARRAY[Math.abs(hashCode) % BACKGROUND_COLOR_ARRAY.length];
  }

  public static int interpolateColors(int c1, int c2, float c1Advantage) {
    int startA = (c1 >> 24) & 0xff;
    int startR = (c1 >> 16) & 0xff;
    int startG = (c1 >> 8) & 0xff;
    int startB = c1 & 0xff;

    int endA = (c2 >> 24) & 0xff;
    int endR = (c2 >> 16) & 0xff;
    int endG = (c2 >> 8) & 0xff;
    int endB = c2 & 0xff;

    // Each channel moves from c1 toward c2 by the factor. 0 returns c1 and 1 returns c2. A channel
    // going from 0 to 255 at 0.5 gives 127.
    return (int) (startA + (int) (c1Advantage * (endA - startA))) << 24
        | (int) (startR + (int) (c1Advantage * (endR - startR))) << 16
        | (int) (startG + (int) (c1Advantage * (endG - startG))) << 8
        | (int) (startB + (int) (c1Advantage * (endB - startB)));
  }

  public static int parseQuietly(String colorString, int defaultValue) {
    int parsedColor;
    try {
      parsedColor = Color.parseColor(colorString);
    } catch (IllegalArgumentException e) {
      // Any unparseable string yields the caller's default instead of throwing.
      parsedColor = defaultValue;
    }
    return parsedColor;
  }
}
