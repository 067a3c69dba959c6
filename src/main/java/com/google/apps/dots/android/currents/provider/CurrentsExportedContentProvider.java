/*
 * Fills in ExportedContentProvider's setupDependencies hook by passing the given context to
 * CurrentsDepend.setup, the same call CurrentsApplication and CurrentsContentProvider make.
 */
package com.google.apps.dots.android.currents.provider;

import android.content.Context;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.provider.ExportedContentProvider;

/**
 * The app's exported content provider. Providers are created before the application, so it sets
 * up the dependencies itself.
 */
public class CurrentsExportedContentProvider extends ExportedContentProvider {

  @Override
  protected void setupDependencies(Context context) {
    CurrentsDepend.setup(context);
  }
}
