// Stand-in for the Play services lookup of the plus buttons' art and tint. The art lives in the
// services app's resources, so on a device without Play services its URIs resolve to nothing.
package com.google.android.gms.plus.internal;

import android.content.ContentResolver;
import android.net.Uri;

public final class PlusResources {
  /** A translucent black laid over a pressed button, so it shows darker while held. */
  public static final int PRESSED_COLOR_FILTER = 0x40000000;

  private PlusResources() {
  }

  public static Uri getDrawableUri(String name) {
    return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority("com.google.android.gms").appendPath("drawable").appendPath(name).build();
  }
}
