package com.google.apps.dots.shared;

/** Devices we might want to target for content. */
public enum DeviceCategory {
  PHONE,
  SMALL_TABLET,
  NORMAL_TABLET;

  /**
   * Both tablet sizes count as tablets; only PHONE returns false.
   */
  public boolean isTablet() {
    return this == SMALL_TABLET || this == NORMAL_TABLET;
  }
}
