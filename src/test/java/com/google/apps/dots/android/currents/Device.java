/*
 * Keeps one top activity controller, a map of created services by class name, and a
 * first-in-first-out queue of activity intents. runUntilQuiet alternates idling the main looper
 * with startNext, which takes one started service or activity from Robolectric's queues per call.
 * start and launch send an intent and then run until quiet, returning the activity that tests
 * read. pressHome and reopen step that top through its lifecycle, so they need an activity already
 * started.
 */
package com.google.apps.dots.android.currents;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Does under Robolectric what the device's activity manager does: starts each activity and
 * service the app asks for, delivers a singleTop activity's new intents, and lets the main looper
 * and the app's background threads run until the app is quiet.
 */
public class Device {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each service class is created once and then reused, so later starts deliver only another
   * onStartCommand.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Null until the first activity starts; top() returns null until then.
   */
  private ActivityController<? extends Activity> top;
  /**
   * Activity intents waiting to start, oldest first. They carry over between calls because only
   * one starts per startNext.
   */
  private final LinkedList<Intent> startedActivities = new LinkedList<>();
  /**
   * Counts every service start across the device's life; the pre-increment makes the first id 1.
   */
  private int startId;

  /** Puts a Google account on the device, with the token that the server stand-in reads as it. */
  public Device withAccount(String name) {
    Account account = new Account(name, "com.google");
    AccountManager accountManager = AccountManager.get(app);
    shadowOf(accountManager).addAuthenticator("com.google");
    shadowOf(accountManager).addAccount(account);
    accountManager.setAuthToken(account, "print", name);
    // The app keeps its developer server setting per account once one is signed in; set it for
    // this account as it is set on the device (TestCurrentsApplication).
    SharedPreferences prefs = app.getSharedPreferences("CurrentsPreferences", 0);
    // Reads the device-wide values and writes them again under the account-name prefix:
    // "serverType" becomes name + "_serverType". A missing device value is passed on as null.
    prefs.edit().putString(name + "_serverType", prefs.getString("serverType", null))
        .putString(name + "_serverCustom", prefs.getString("serverCustom", null)).commit();
    return this;
  }

  /** Starts the app from the launcher and runs it until it settles (home, once signed in). */
  public Activity launch() {
    return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, "com.google.apps.dots.android.app.activity.CurrentsStartActivity"));
  }

  public Activity start(Intent intent) {
    // Android requires this flag for a start from an application context, which is what calls
    // startActivity here.
    app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    return runUntilQuiet(30_000);
  }

  /** Runs until nothing new has started for a second, or the time is up; returns the top. */
  public Activity runUntilQuiet(long timeoutMillis) {
    // Quiet means a full second of wall time with no start, and each start resets quietSince, so a
    // chain of starts keeps the loop going until the timeout. With a timeout of 100 ms, as
    // waitUntil uses, the loop ends at 100 ms long before a second of quiet can pass.
    long end = System.currentTimeMillis() + timeoutMillis;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
      shadowOf(Looper.getMainLooper()).idle();
      if (startNext()) {
        quietSince = System.currentTimeMillis();
      } else {
        // The main looper's clock moves on with real time, so delayed posts run as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
    // Returns the top even when the timeout ended the loop while starts were still coming.
    return top();
  }

  /** Presses the device's home button: the top activity is paused and stopped. */
  public void pressHome() {
    top.pause().stop();
  }

  /** Goes back to the app from the home screen: the top activity is restarted and resumed. */
  public void reopen() {
    top.restart().resume();
  }

  public Activity top() {
    return top == null ? null : top.get();
  }

  public void screenshot(String path) throws IOException {
    // Draws the top's root view into an ARGB_8888 bitmap of its laid-out size and writes it as a
    // PNG. It needs a started top with a non-zero width and height.
    View root = top().getWindow().getDecorView().getRootView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @SuppressWarnings("unchecked")
  private boolean startNext() {
    // Services are taken first, one per call. The caller idles the looper before the next call, so
    // a service's posts run before any queued activity starts.
    Intent service = shadowOf(app).getNextStartedService();
    if (service != null) {
      String name = service.getComponent().getClassName();
      ServiceController<? extends Service> controller = services.get(name);
      if (controller == null) {
        controller = Robolectric.buildService(loadClass(name, Service.class), service).create();
        services.put(name, controller);
      }
      controller.withIntent(service).startCommand(0, ++startId);
      return true;
    }
    // Robolectric hands out the newest start first; a device starts them in the order asked.
    int queued = startedActivities.size();
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      startedActivities.add(queued, next);
    }
    Intent activity = startedActivities.poll();
    if (activity == null) {
      return false;
    }
    // An implicit intent is resolved through the package manager and made explicit with the
    // matched class.
    if (activity.getComponent() == null) {
      ResolveInfo resolved = app.getPackageManager().resolveActivity(activity, 0);
      if (resolved == null) {
        // For another app (mail, browser, store): nothing of this app starts.
        return true;
      }
      activity.setClassName(app, resolved.activityInfo.name);
    }
    String name = activity.getComponent().getClassName();
    // A start of the same class as a live, unfinished top is delivered as a new intent instead of
    // a second instance, whatever the intent's flags.
    if (top != null && !top.get().isFinishing() && top.get().getClass().getName().equals(name)) {
      // As on a device, the activity is paused for its new intent.
      top.pause().newIntent(activity).resume();
    } else {
      if (top != null) {
        // The old top is paused and stopped but never destroyed; its controller is simply dropped
        // when the new one becomes top.
        top.pause().stop();
      }
      // setup takes the new activity through create, start, post-create, resume and visible.
      top = Robolectric.buildActivity(loadClass(name, Activity.class), activity).setup();
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private static <T> Class<? extends T> loadClass(String name, Class<T> type) {
    try {
      // asSubclass throws ClassCastException if the named class is not of the given type; the
      // unchecked cast only narrows the generic.
      return (Class<? extends T>) Class.forName(name).asSubclass(type);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
