/*
 * Holds two fixed lookup tables that map a font size choice to a DPI integer, one for phones and
 * one for tablets; both are unmodifiable.
 */
package com.google.apps.dots.shared;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ArticleRenderSettings {

  public enum FontSize {
    SMALL,
    MEDIUM,
    LARGE
  }

  public static final Map<FontSize, Integer> FONT_DPI_MAP_PHONE =
      Collections.unmodifiableMap(new HashMap<FontSize, Integer>() {
        {
          put(FontSize.SMALL, 240);
          put(FontSize.MEDIUM, 200);
          put(FontSize.LARGE, 150);
        }
      });

  /**
   * Each tablet value is four fifths of the phone value for the same size, e.g. SMALL 240 * 0.8 =
   * 192; in both maps a larger size gets a smaller number.
   */
  public static final Map<FontSize, Integer> FONT_DPI_MAP_TABLET =
      Collections.unmodifiableMap(new HashMap<FontSize, Integer>() {
        {
          put(FontSize.SMALL, 192);
          put(FontSize.MEDIUM, 160);
          put(FontSize.LARGE, 120);
        }
      });
}
