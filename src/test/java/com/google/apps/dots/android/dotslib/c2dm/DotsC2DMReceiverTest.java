/*
 * Drives two paths to a sync of an account's library: the push registration the application asks
 * for at start, and a SYNC_NOW payload broadcast as a push delivery. Each test polls until the
 * shown subscriptions are non-empty, then compares them with the server's list for the account.
 * Which path syncs depends on whether the account is set before or after the registration's answer
 * arrives.
 */
package com.google.apps.dots.android.dotslib.c2dm;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.protos.dots.DotsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Push messages: the registration that the application's start asks for, and a pushed SYNC_NOW
 * message, each ending in a sync that brings the account's library from the content server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DotsC2DMReceiverTest {
  private static final String NAME = "pushed@example.com";

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void registrationAtStartSyncsTheLibrary() {
    Device device = new Device().withAccount(NAME);
    // Signed in before the answer to the start's registration arrives.
    DotsDepend.authHelper().setAccount(new Account(NAME, "com.google"));

    // Polls the device until a subscription appears; comparing at once could catch a sync still in
    // flight.
    Screen.waitUntil(device, "the library sync", () -> !Screen.subscriptions().isEmpty());
    assertEquals(TestCurrentsApplication.server().account(NAME).subscriptions(), Screen.subscriptions());
  }

  @Test
  public void syncNowMessageSyncs() {
    Device device = new Device().withAccount(NAME);
    // The start's registration is answered while signed out, so it syncs nothing.
    device.runUntilQuiet(30_000);
    DotsDepend.authHelper().setAccount(new Account(NAME, "com.google"));

    // The payload is a serialized C2dmMessage of type SYNC_NOW, base64 with default flags under
    // the extra "payload". The category is the package name, the way push intents are addressed to
    // an app.
    byte[] message = DotsShared.C2dmMessage.newBuilder()
        .setType(DotsShared.C2dmMessage.Type.SYNC_NOW).build().toByteArray();
    app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .addCategory(app.getPackageName())
        .putExtra("payload", Base64.encodeToString(message, Base64.DEFAULT)));

    Screen.waitUntil(device, "the full sync", () -> !Screen.subscriptions().isEmpty());
    assertEquals(TestCurrentsApplication.server().account(NAME).subscriptions(), Screen.subscriptions());
  }

}
