// Stand-in for the push-messaging client library. There is no messaging service: register() makes
// a registration id on the device and answers through the same REGISTRATION broadcast the service
// would send, which C2DMBroadcastReceiver hands to the app's receiver service.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {
  static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
  static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
  static final String EXTRA_REGISTRATION_ID = "registration_id";
  static final String EXTRA_UNREGISTERED = "unregistered";
  static final String EXTRA_ERROR = "error";

  private static final String PREFERENCES = "com.google.android.c2dm";
  private static final String KEY_REGISTRATION_ID = "dm_registration";

  private C2DMessaging() {
  }

  public static void register(Context context) {
    context.sendBroadcast(new Intent(REGISTRATION_ACTION)
        .setPackage(context.getPackageName())
        .putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
  }

  public static void unregister(Context context) {
    // The unregistration is answered at once on the device; the library instead asks the messaging
    // service, which answers later.
    context.sendBroadcast(new Intent(REGISTRATION_ACTION)
        .setPackage(context.getPackageName())
        .putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
  }

  /** Null until a registration has been handled by the receiver service. */
  public static String getRegistrationId(Context context) {
    // Gives null when nothing is stored, where the library's C2DMessaging gives an empty string.
    return preferences(context).getString(KEY_REGISTRATION_ID, null);
  }

  static void setRegistrationId(Context context, String registrationId) {
    preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
  }

  static void clearRegistrationId(Context context) {
    preferences(context).edit().remove(KEY_REGISTRATION_ID).commit();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
