/*
 * Fills in DotsContentProvider's setupDependencies hook by passing the given context to
 * CurrentsDepend.setup, the same call CurrentsApplication makes with itself.
 */
package com.google.apps.dots.android.currents.provider;

import android.content.Context;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;

/**
 * The app's content provider. Providers are created before the application, so it sets up the
 * dependencies itself.
 */
public class CurrentsContentProvider extends DotsContentProvider {

  @Override
  protected void setupDependencies(Context context) {
    CurrentsDepend.setup(context);
  }
}
