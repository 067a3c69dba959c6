package com.google.apps.dots.android.currents.home;

import com.google.protos.dots.DotsShared;

/**
 * A wrapper class to aggregate application summaries with their corresponding app family details.
 */
public class AppInfo {
  public final DotsShared.ApplicationSummary appSummary;
  public final DotsShared.AppFamilySummary appFamilySummary;

  public AppInfo(DotsShared.ApplicationSummary appSummary,
      DotsShared.AppFamilySummary appFamilySummary) {
    this.appSummary = appSummary;
    this.appFamilySummary = appFamilySummary;
  }

  /**
   * Returns null rather than throwing when no app summary is set.
   */
  public String getAppId() {
    return appSummary == null ? null : appSummary.getAppId();
  }
}
