package com.google.apps.dots.shared;

/**
 * Portrait vs. Landscape representation.
 */
public enum Orientation {
  PORTRAIT,
  /**
   * getTabloidDefinition picks landscape for every value other than PORTRAIT.
   */
  LANDSCAPE;
}
