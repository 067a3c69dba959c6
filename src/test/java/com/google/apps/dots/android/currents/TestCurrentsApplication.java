/*
 * Resets the app's static state on every attach, after starting a content server once per JVM, and
 * points the app at that server through shared preferences. All of this happens in
 * attachBaseContext, before CurrentsApplication.onCreate runs, so the app's startup already sees a
 * cleared state and the loopback url. onCreate then keeps the test host's uncaught-exception
 * handler in place of the one the app installs.
 */
package com.google.apps.dots.android.currents;

import android.content.Context;

import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.currents.home.CurrentsHomeState;
import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.DatabaseProvider;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.stubs.server.ContentServer;

import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric uses this in place of the manifest's CurrentsApplication (its Test-prefix
 * convention). Robolectric keeps static fields from test to test, so this puts back the state
 * that the app's process starts with, and it points the app's own developer server
 * setting (serverType custom, serverCustom) at the content server stand-in on a loopback port;
 * Device sets it again for each account it adds, as the app keeps it per account once signed in.
 */
public class TestCurrentsApplication extends CurrentsApplication {
  /**
   * Static, so one server and one port serve every test in the JVM; tests reach the server through
   * server() to read and check account state.
   */
  private static ContentServer server;
  private static int port;

  public static ContentServer server() {
    return server;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    try {
      // Started only on the first attach; later attaches reuse the running server and its port,
      // which keeps the url below unchanged from test to test.
      if (server == null) {
        server = new ContentServer();
        // The port that start returns is kept because the serverCustom url written below is built
        // from it.
        port = server.start(0);
      }
      // As in a new process: set up again, no database open, the work queues running, and no
      // activity's state kept or counted visible.
      set(DotsDepend.class, "setupIsDone", false);
      set(DotsContentUris.class, "initialized", false);
      set(DatabaseProvider.class, "activeAccountHash", null);
      set(DatabaseProvider.class, "activeDatabase", null);
      set(DotsAsyncTask.class, "resumeTime", 0L);
      set(EditionActivity.class, "instance", null);
      set(EditionActivity.class, "editionAdapter", null);
      set(CurrentsHomeActivity.class, "state", new CurrentsHomeState());
      set(CurrentsHomeActivity.class, "desiredState", null);
      set(DotsActivity.class, "currentActivity", null);
      set(DotsApplication.class, "visibleActivitiesCounter", new AtomicInteger());
      set(DotsApplication.class, "resumeSyncWhenActive", false);
      // resumeAllQueues is a static method that is not public, so it is looked up by reflection
      // and invoked with a null receiver.
      Method resume = DotsAsyncTask.class.getDeclaredMethod("resumeAllQueues");
      resume.setAccessible(true);
      resume.invoke(null);
    } catch (Exception e) {
      // A missing field or method stops the app from attaching at all, so the test fails at once
      // instead of running on state left over from an earlier test.
      throw new RuntimeException(e);
    }
    // A device with free storage (Robolectric's file systems report none).
    ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
    // commit writes synchronously, so both keys are stored before CurrentsApplication.onCreate and
    // the first sync read them; mode 0 is a private preferences file.
    base.getSharedPreferences("CurrentsPreferences", 0).edit()
        .putString("serverType", "custom")
        .putString("serverCustom", "http://127.0.0.1:" + port)
        .commit();
  }

  @Override
  public void onCreate() {
    // One JVM holds every test's app, so the app's crash handler, which ends the process, must not
    // end it for a thread that an earlier test left running.
    Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
    // The handler is read before super.onCreate and put back after it, undoing whatever handler
    // the app sets during its start.
    super.onCreate();
    Thread.setDefaultUncaughtExceptionHandler(host);
  }

  /**
   * Sets a static field whatever its access; the null target works only because each named field
   * is static, and a renamed field raises NoSuchFieldException.
   */
  private static void set(Class<?> type, String name, Object value)
      throws ReflectiveOperationException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
