/*
 * Repeats R.dimen.launcher_large_icon_size under this package, so library code can use the
 * dimension through LibR.
 */
package com.google.android.ublib;

import com.google.android.apps.currentsdev.R;

/**
 * The library's resources, as the app that ships it holds them.
 */
public final class LibR {
  private LibR() {}

  public static final class dimen {
    public static final int launcher_large_icon_size = R.dimen.launcher_large_icon_size;
  }
}
