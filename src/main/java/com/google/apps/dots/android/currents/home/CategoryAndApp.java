/*
 * Pairs a category with an application summary. Equality and hash use only the category and the
 * app id, so two instances holding different summary objects for the same app in the same category
 * are equal and hash alike.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;

import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

/**
 * A wrapper class for Category and ApplicationSummary. Can be used to reference a specific
 * Application in a specific category.
 *
 */
public class CategoryAndApp {
  public final DotsCategory category;
  public final DotsShared.ApplicationSummary appSummary;

  public CategoryAndApp(DotsCategory category, DotsShared.ApplicationSummary appSummary) {
    this.category = category;
    this.appSummary = appSummary;
  }

  /**
   * Returns null when there is no summary, which equals and hashCode rely on.
   */
  public String getAppId() {
    return appSummary == null ? null : appSummary.getAppId();
  }

  public String getTitle(Context context) {
    return appSummary.getTitle();
  }

  @Override
  public boolean equals(Object o) {
    // The category is compared by reference, and the app id with a null-safe equals.
    return o instanceof CategoryAndApp && ((CategoryAndApp) o).category == category
        && Objects.equal(((CategoryAndApp) o).getAppId(), getAppId());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(category, getAppId());
  }

  @Override
  public String toString() {
    // Gives "null" without a category, otherwise category, slash, app id.
    return category == null ? "null" : category.toString() + "/" + getAppId();
  }
}
