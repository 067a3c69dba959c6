/*
 * Sends one edition search through SyncResponseHandlerExecutor to the local server of
 * StartActivityTest.FailingServerApplication, which is set here to answer 204. It checks that the
 * callback receives an HttpSyncException carrying 204 and that the finished runnable runs. The
 * device account and the prefs account are set before the request header is built. The test waits
 * on the finished flag before it reads the failure.
 */
package com.google.apps.dots.android.dotslib.http;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.StartActivityTest;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.sync.HttpSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSearchRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Sync API requests sent through the executor to a server that answers with no content. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartActivityTest.FailingServerApplication.class)
public class SyncResponseHandlerExecutorTest {
  private static final String NAME = "search@example.com";

  @Test
  public void noContentFailsTheRequestAndFinishes() {
    // status is a static shared with StartActivityTest's server handler, so it must be set before
    // any request leaves; every request then gets 204.
    StartActivityTest.status = 204;
    Device device = new Device().withAccount(NAME);
    // The prefs account names the same account the device was given.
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
    // The finished runnable is set before execute, and the wait below needs it to flip the flag
    // even though the request fails.
    executor.setFinishedRunnable(() -> finished.set(true));
    executor.execute(null);

    Screen.waitUntil(device, "end of the search", finished::get);
    // The cast holds only if the failure passed to onException is an HttpSyncException; a null
    // failure or another type fails the test.
    assertEquals(Integer.valueOf(204), ((HttpSyncException) failure.get()).getResponseStatus());
  }
}
