package com.google.apps.dots.android.currents;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.stubs.server.ContentServer;

import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of the manifest's CurrentsApplication (its Test-prefix
 * convention). Robolectric keeps static fields from test to test, so this lets DotsDepend set
 * up again for each new application, and it points the app's own developer server
 * setting (serverType custom, serverCustom) at the content server stand-in on a loopback port.
 */
public class TestCurrentsApplication extends CurrentsApplication {
  private static ContentServer server;
  private static int port;

  public static ContentServer server() {
    return server;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    try {
      if (server == null) {
        server = new ContentServer();
        port = server.start(0);
      }
      clear(DotsDepend.class, "setupIsDone");
      clear(DotsContentUris.class, "initialized");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // A device with free storage (Robolectric's file systems report none).
    ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
    base.getSharedPreferences("CurrentsPreferences", 0).edit()
        .putString("serverType", "custom")
        .putString("serverCustom", "http://127.0.0.1:" + port)
        .commit();
  }

  private static void clear(Class<?> type, String flag) throws ReflectiveOperationException {
    Field field = type.getDeclaredField(flag);
    field.setAccessible(true);
    field.setBoolean(null, false);
  }
}
