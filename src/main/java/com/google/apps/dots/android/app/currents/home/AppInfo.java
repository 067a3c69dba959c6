/*
 * Pairs an application summary with its app family summary. getAppId returns null when the
 * application summary is missing.
 */
package com.google.apps.dots.android.app.currents.home;

import com.google.protos.dots.DotsShared;

public class AppInfo {
  public final DotsShared.ApplicationSummary appSummary;
  public final DotsShared.AppFamilySummary appFamilySummary;

  public AppInfo(DotsShared.ApplicationSummary appSummary, DotsShared.AppFamilySummary appFamilySummary) {
    this.appSummary = appSummary;
    this.appFamilySummary = appFamilySummary;
  }

  public String getAppId() {
    return appSummary == null ? null : appSummary.getAppId();
  }
}
