package com.google.apps.dots.android.dotslib.http;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.Context;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.sync.HttpSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSearchRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Sync API requests sent through the executor to a server that answers with no content. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncResponseHandlerExecutorTest.NoContentServerApplication.class)
public class SyncResponseHandlerExecutorTest {
  private static final String NAME = "search@example.com";
  private static HttpServer server;

  /** The app pointed, through its own server setting, at a server that answers 204. */
  public static class NoContentServerApplication extends TestCurrentsApplication {
    @Override
    protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      try {
        if (server == null) {
          server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
          server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("X-Producer", "no-content");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
          });
          server.start();
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      base.getSharedPreferences("CurrentsPreferences", 0).edit()
          .putString("serverCustom", "http://127.0.0.1:" + server.getAddress().getPort())
          .commit();
    }
  }

  @Test
  public void noContentFailsTheRequestAndFinishes() {
    Device device = new Device().withAccount(NAME);
    DotsDepend.prefs().setAccount(new Account(NAME, "com.google"));
    final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    final AtomicBoolean finished = new AtomicBoolean();
    SyncResponseHandlerExecutor executor =
        new SyncResponseHandlerExecutor(SyncNodes.makeRequestHeader());
    executor.addEditionSearchRequest(EditionSearchRequest.newBuilder().setQuery("news").build(),
        new DotsCallback<SyncResponseData>() {
          @Override
          public void onSuccess(SyncResponseData result) {}

          @Override
          public void onException(Throwable t) {
            failure.set(t);
          }
        });
    executor.setFinishedRunnable(() -> finished.set(true));
    executor.execute(null);

    Screen.waitUntil(device, "end of the search", finished::get);
    assertEquals(Integer.valueOf(204), ((HttpSyncException) failure.get()).getResponseStatus());
  }
}
