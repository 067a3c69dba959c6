/*
 * Drives the post-list widget through the steps a host takes. It binds an id, sends the update
 * broadcast, and builds the widget's list service to reach its factory through the binder
 * interface for the first row. The row is inflated, and its fill-in intent is merged into the
 * list's pending intent template as a tap would, then the test checks that the edition activity
 * opens on that post. onBinderThread keeps the main looper running while factory calls run on
 * another thread.
 */
package com.google.apps.dots.android.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The post-list widget driven as a launcher host drives it: an update broadcast, the list
 * factory bound from the widget's service, and a tap on an item.
 */
@RunWith(RobolectricTestRunner.class)
public class PostListAppWidgetTest {

  @Test
  public void listsRecentPostsAndOpensOne() throws Exception {
    Device device = new Device().withAccount("reader@example.com");
    device.launch();
    Application app = RuntimeEnvironment.getApplication();
    ComponentName provider = new ComponentName(app, PostListAppWidgetProvider.class);
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int widgetId = 7;
    widgets.bindAppWidgetId(widgetId, provider);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    // Idling delivers the update broadcast to the provider, so the widget's views exist before
    // getViewFor reads them.
    shadowOf(Looper.getMainLooper()).idle();

    // The host binds the widget's list service and asks its factory for the rows.
    Intent serviceIntent = new Intent(app, PostListAppWidgetService.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // The binder from onBind is wrapped as the factory interface, the same object a host holds.
    IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
        Robolectric.buildService(PostListAppWidgetService.class, serviceIntent).create().get()
            .onBind(serviceIntent));
    // onDataSetChanged runs first so getCount reflects the loaded posts. An empty list yields null
    // and fails the assertion below.
    RemoteViews row = onBinderThread(() -> {
      factory.onDataSetChanged();
      return factory.getCount() > 0 ? factory.getViewAt(0) : null;
    });
    assertNotNull(row);
    // Applying the row into a throwaway parent inflates real views, from which the title and the
    // click tag are read.
    View item = row.apply(app, new FrameLayout(app));
    String title = ((TextView) item.findViewById(R.id.title)).getText().toString();
    assertTrue(title.length() > 0);

    // A tap merges the item's fill-in intent into the list's template and sends it.
    View list = widgets.getViewFor(widgetId).findViewById(R.id.stack_items);
    // The cast relies on the list view holding its pending intent template as its tag.
    PendingIntent template = (PendingIntent) list.getTag();
    View clicked = item.findViewById(R.id.postlist_item);
    // The item's response is kept under the framework's fillInIntent tag id. getLaunchOptions
    // pairs its intent with options, and only the intent is used. Sending the template with it
    // merges the post's extras, so postId reaches the started activity.
    Intent fillIn = ((RemoteViews.RemoteResponse) clicked
        .getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(clicked).first;
    template.send(app, 0, fillIn);
    Activity top = device.runUntilQuiet(30_000);
    assertEquals(EditionActivity.class, top.getClass());
    assertEquals(fillIn.getStringExtra("postId"), top.getIntent().getStringExtra("postId"));
  }

  /** Runs a call as the host's binder thread does, while the main looper and its clock run. */
  private static <T> T onBinderThread(Callable<T> call) throws Exception {
    // The call runs on a new thread while this thread polls every 10 ms, moving the main looper's
    // clock 10 ms each time. Factory work that waits on main-thread posts can therefore finish
    // instead of blocking forever. If the call throws, task.get rethrows it wrapped in an
    // ExecutionException.
    FutureTask<T> task = new FutureTask<T>(call);
    new Thread(task).start();
    while (!task.isDone()) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return task.get();
  }
}
