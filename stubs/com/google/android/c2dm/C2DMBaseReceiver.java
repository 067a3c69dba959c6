// Stand-in for the push-messaging client library's receiver service: turns the REGISTRATION and
// RECEIVE intents that C2DMBroadcastReceiver hands over into the subclass's callbacks, keeping the
// registration id for C2DMessaging.getRegistrationId.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

  public C2DMBaseReceiver(String name) {
    super(name);
  }

  /** A pushed message; its data are the intent's extras. */
  protected abstract void onMessage(Context context, Intent intent);

  public abstract void onError(Context context, String errorId);

  public void onRegistered(Context context, String registrationId) {
  }

  public void onUnregistered(Context context) {
  }

  @Override
  protected final void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    if (C2DMessaging.REGISTRATION_ACTION.equals(intent.getAction())) {
      handleRegistration(context, intent);
    } else if (C2DMessaging.RECEIVE_ACTION.equals(intent.getAction())) {
      onMessage(context, intent);
    }
  }

  private void handleRegistration(Context context, Intent intent) {
    String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
    String error = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
    if (intent.getStringExtra(C2DMessaging.EXTRA_UNREGISTERED) != null) {
      C2DMessaging.clearRegistrationId(context);
      onUnregistered(context);
    } else if (error != null) {
      // Every error goes straight to onError here; the C2DM library also schedules a retry with
      // backoff for SERVICE_NOT_AVAILABLE.
      onError(context, error);
    } else if (registrationId != null) {
      C2DMessaging.setRegistrationId(context, registrationId);
      onRegistered(context, registrationId);
    }
  }
}
