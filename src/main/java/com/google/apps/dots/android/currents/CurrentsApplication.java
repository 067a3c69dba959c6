/*
 * Fills in DotsApplication's hooks for this app: setupDependencies passes the application to
 * CurrentsDepend.setup, and isMagazines always answers false.
 */
package com.google.apps.dots.android.currents;

import com.google.apps.dots.android.dotslib.DotsApplication;

/**
 * The application: installs the app's dependencies.
 */
public class CurrentsApplication extends DotsApplication {

  @Override
  protected void setupDependencies() {
    CurrentsDepend.setup(this);
  }

  @Override
  protected boolean isMagazines() {
    return false;
  }
}
