/*
 * Installs Currents-specific implementations into the shared DotsDepend dependency holder. setup
 * registers a CurrentsDepend instance, and the overridden getters build CurrentsAndroidUtil,
 * CurrentsNavigator and CurrentsAuthHelper on first request, caching them in inherited fields so
 * later calls return the same object. The static accessors cast the shared instance back to
 * Currents types, so they assume setup ran with this class.
 */
package com.google.apps.dots.android.currents;

import android.content.Context;

import com.google.apps.dots.android.currents.auth.CurrentsAuthHelper;
import com.google.apps.dots.android.currents.util.CurrentsAndroidUtil;
import com.google.apps.dots.android.currents.util.CurrentsNavigator;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Navigator;

/**
 * A Currents-specific class that provides pointers to the dependencies that are specific to
 * Currents clients.
 */
public class CurrentsDepend extends DotsDepend {

  public static void setup(Context appContext) {
    setup(appContext, false, new CurrentsDepend());
  }

  @Override
  protected void setupInternal() {
    super.setupInternal();
  }

  protected static CurrentsDepend impl() {
    // The cast throws ClassCastException if the shared instance was installed by something other
    // than this class's setup.
    return (CurrentsDepend) impl;
  }

  @Override
  public AndroidUtil getUtil() {
    if (util == null) {
      util = new CurrentsAndroidUtil(appContext);
    }
    return util;
  }

  @Override
  public Navigator getNavigator() {
    if (navigator == null) {
      // The navigator takes its collaborators from the other dependency accessors on its first
      // use, so those accessors must work by the time it is first requested.
      navigator = new CurrentsNavigator(appContext, prefs(), dotsStore(), syncUtil(),
          appDesignCache(), subscriptionCache(), urlResolver(), dotsUris(),
          connectivityManager(), postReadStateSyncableContent());
    }
    return navigator;
  }

  public static CurrentsNavigator currentsNavigator() {
    // Relies on getNavigator above, so the navigator is always a CurrentsNavigator once setup has
    // installed this class.
    return (CurrentsNavigator) navigator();
  }

  @Override
  public AuthHelper getAuthHelper() {
    if (authHelper == null) {
      authHelper = new CurrentsAuthHelper(accountManager(), prefs(), syncManager(),
          savedPostCache());
    }
    return authHelper;
  }
}
