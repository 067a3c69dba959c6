/*
 * Maps each of five font styles to a Typeface and applies one to text views from an XML attribute.
 * The typefaces are built lazily on first use into one static map shared by every caller. On Jelly
 * Bean and later they come from system font families, and on older releases from TTF files in the
 * app's assets.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.common.collect.Maps;

import java.util.EnumMap;

/** Well-known font styles used in Dots applications. These font names will be mapped to specific typefaces. */
public enum DotsFont {
  LIGHT_SANS,
  REGULAR_SANS,
  CONDENSED_SANS,
  BOLD_CONDENSED_SANS,
  BOLD_SANS,
  ;

  /**
   * Stays null until the first getTypeface call, and is then kept for the life of the process; the
   * context from that first call supplies the assets.
   */
  private static EnumMap<DotsFont, Typeface> typefaces = null;

  /** Applies the DotsFont specified in the given AttributeSet. */
  public static void applyTo(TextView textView, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    // If no dotsFont name is attributed, leave things alone.
    String dotsTypefaceStr = DotsDepend.getStyledStringAttribute(attrs, defStyleAttr, defStyleRes,
        new int[] { R.attr.font }, 0);
    if (dotsTypefaceStr != null) {
      // The attribute must match a constant name exactly, e.g. "BOLD_SANS"; any other string makes
      // valueOf throw IllegalArgumentException.
      DotsFont dotsTypeface = valueOf(dotsTypefaceStr);
      // The text style defaults to 0 (normal) and is passed along with the typeface, so a
      // textStyle set in XML still applies.
      int textStyle = DotsDepend.getStyledIntAttribute(attrs, defStyleAttr, defStyleRes,
          new int[] { android.R.attr.textStyle }, 0, 0);
      textView.setTypeface(dotsTypeface.getTypeface(textView.getContext()), textStyle);
    }
  }

  /** Returns a high-fidelity typeface for this font style. */
  public Typeface getTypeface(Context context) {
    ensureLoaded(context);
    Typeface typeface = typefaces.get(this);
    // Both loading branches register all five constants, so this throws only if a constant is
    // added without a matching entry.
    if (typeface == null) {
      throw new IllegalArgumentException("No typeface registered for style: " + name());
    }
    return typeface;
  }

  // ---- IMPLEMENTATIONS DETAILS BELOW ----

  private static void ensureLoaded(Context context) {
    if (typefaces == null) {
      typefaces = Maps.newEnumMap(DotsFont.class);

      // From Jelly Bean on, the platform provides sans-serif-light and sans-serif-condensed as
      // named families.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        typefaces.put(LIGHT_SANS, Typeface.create("sans-serif-light", Typeface.NORMAL));
        typefaces.put(REGULAR_SANS, Typeface.create("sans-serif", Typeface.NORMAL));
        typefaces.put(BOLD_SANS, Typeface.create("sans-serif", Typeface.BOLD));
        typefaces.put(CONDENSED_SANS, Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        typefaces.put(BOLD_CONDENSED_SANS, Typeface.create("sans-serif-condensed", Typeface.BOLD));
      } else {
        // Before Jelly Bean, use the included .ttf files.
        typefaces.put(LIGHT_SANS, loadTtf(context, "Roboto-Light"));
        typefaces.put(REGULAR_SANS, loadTtf(context, "Roboto-Regular"));
        typefaces.put(BOLD_SANS, loadTtf(context, "Roboto-Bold"));
        typefaces.put(CONDENSED_SANS, loadTtf(context, "Roboto-Condensed"));
        typefaces.put(BOLD_CONDENSED_SANS, loadTtf(context, "Roboto-BoldCondensed"));
      }
    }
  }

  private static Typeface loadTtf(Context context, String ttfFilename) {
    // Builds the asset path from the name, e.g. "Roboto-Light" becomes "fonts/Roboto-Light.ttf";
    // createFromAsset throws if that file is missing.
    return Typeface.createFromAsset(context.getAssets(), "fonts/" + ttfFilename + ".ttf");
  }
}
