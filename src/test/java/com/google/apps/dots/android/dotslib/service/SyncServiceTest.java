/*
 * Plays the system's part in a periodic sync. The test resolves the app's sync adapter service
 * through the package manager and reads the authority and account type from the adapter's XML
 * meta-data. It then builds the service with Robolectric, binds it, and calls startSync on its
 * binder with the calling uid set to the system's. The ISyncContext it passes stores the
 * SyncResult in an AtomicReference, which the test polls until the adapter reports the end.
 * Finally it checks that Screen.subscriptions() equals the subscriptions the server holds for the
 * account.
 */
package com.google.apps.dots.android.dotslib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Process;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The system's periodic sync: it binds the manifest's sync adapter service and starts a sync for
 * the device's Google account, which brings the account's library from the content server
 * stand-in though the app was never opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
  /**
   * One name serves both the Device's account and the Account passed to startSync, so the adapter
   * is asked to sync an account the device has.
   */
  private static final String NAME = "periodic@example.com";
  /**
   * The Android resource namespace, under which the android: attributes of the adapter's XML are
   * looked up; with any other namespace both lookups below find nothing.
   */
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void systemSyncSelectsTheAccountAndSyncsTheLibrary() throws Exception {
    Device device = new Device().withAccount(NAME);
    // On Wi-Fi: by default the app syncs in the background only on an unmetered network.
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    // The system finds the adapter by its action and reads its authority and account type from
    // the service's meta-data.
    PackageManager packageManager = app.getPackageManager();
    ResolveInfo info = packageManager.resolveService(new Intent("android.content.SyncAdapter")
        .setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
    XmlResourceParser xml =
        info.serviceInfo.loadXmlMetaData(packageManager, "android.content.SyncAdapter");
    // Advances past the document start to the root element, because attributes can only be read
    // while the parser sits on a START_TAG.
    while (xml.next() != XmlPullParser.START_TAG) {}
    // contentAuthority holds a string resource reference, so its id is read and then resolved.
    // When the attribute is absent the default 0 comes back, and getString(0) throws.
    String authority = app.getString(xml.getAttributeResourceValue(ANDROID, "contentAuthority", 0));
    Account account = new Account(NAME, xml.getAttributeValue(ANDROID, "accountType"));
    Intent bind = new Intent("android.content.SyncAdapter")
        .setClassName(app, info.serviceInfo.name);
    Service service = Robolectric.buildService(
        Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
    // For a binder living in the same process, asInterface returns the Stub itself, so startSync
    // runs in the test's process.
    ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(bind));

    final AtomicReference<SyncResult> finished = new AtomicReference<SyncResult>();
    // startSync is normally a call from the system, so the calling uid is set to the system's for
    // any check the adapter makes on its caller.
    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    adapter.startSync(new ISyncContext.Stub() {
      @Override
      public void sendHeartbeat() {}

      @Override
      public void onFinished(SyncResult result) {
        // onFinished may be called on another thread, and AtomicReference makes the result visible
        // to the polling test thread.
        finished.set(result);
      }
    }, authority, account, new Bundle());

    // The sync can finish after startSync returns, so comparing subscriptions straight away could
    // see the library before it arrives.
    Screen.waitUntil(device, "the sync's end", () -> finished.get() != null);
    assertEquals(TestCurrentsApplication.server().account(NAME).subscriptions(), Screen.subscriptions());
  }

}
