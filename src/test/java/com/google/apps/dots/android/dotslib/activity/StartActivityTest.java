package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.dotslib.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** What the start flow does when its first sync fails, by the way the server fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartActivityTest.FailingServerApplication.class)
public class StartActivityTest {
  /** The status every request gets from the server the app is pointed at. */
  public static volatile int status;
  private static HttpServer server;

  /** The app pointed, through its own server setting, at a server that answers with status. */
  public static class FailingServerApplication extends TestCurrentsApplication {
    @Override
    protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      try {
        if (server == null) {
          server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
          server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("X-Producer", "failing");
            exchange.sendResponseHeaders(status, -1);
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
  public void rejectedTokenSendsTheUserBackToTheAccounts() {
    status = 401;
    // Two accounts, so the app asks which one; the authenticator has no new token once the app
    // drops the rejected one.
    Device device = new Device().withAccount("rejected@example.com").withAccount("b@example.com");
    ListActivity accounts = (ListActivity) device.launch();
    ListView list = accounts.getListView();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      TextView title = row.findViewById(R.id.title);
      if (title != null && title.getText().toString().equals("rejected@example.com")) {
        list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
      }
    }
    device.runUntilQuiet(10_000);

    assertNotSame(accounts, device.top());
    assertEquals(AccountSelectionActivity.class, device.top().getClass());
  }

  @Test
  public void serverErrorShowsTheNetworkError() {
    status = 500;
    new Device().withAccount("error@example.com").launch();
    assertDialog(R.string.start_currents_network_error);
  }

  @Test
  public void serverErrorShowsAfterAPauseDuringTheSync() {
    status = 500;
    Device device = new Device().withAccount("paused@example.com");
    device.launch();
    ShadowDialog.reset();
    // Signed in now, the next start syncs at once; it is covered for a moment while it waits.
    Robolectric.buildActivity(CurrentsStartActivity.class).setup().pause().resume();
    device.runUntilQuiet(10_000);
    assertDialog(R.string.start_currents_network_error);
  }

  @Test
  public void unreachableServerShowsOffline() {
    // Nothing listens on the port the app is pointed at any more.
    server.stop(0);
    server = null;
    new Device().withAccount("offline@example.com").launch();
    assertDialog(R.string.start_currents_offline);
  }

  private static void assertDialog(int message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(dialog.getContext().getString(message),
        shadowOf(dialog).getMessage().toString());
  }
}
