// Stand-in for the device services' settings reader. Values come from the device's secure
// settings store; a missing or non-numeric value gives the caller's default.
package com.google.android.gsf;

import android.content.ContentResolver;
import android.provider.Settings;

public final class Gservices {
  private Gservices() {
  }

  public static long getLong(ContentResolver resolver, String key, long defValue) {
    // The value comes from secure settings here; the real Gservices reads its own content
    // provider.
    String value = Settings.Secure.getString(resolver, key);
    if (value == null) {
      return defValue;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defValue;
    }
  }
}
