/*
 * Identifies one app within a category. Equality and hashing use the category and app id, and
 * getAppId returns null when appSummary is null.
 */
package com.google.apps.dots.android.app.currents.home;

import android.content.Context;

import com.google.apps.dots.android.app.constants.DotsCategory;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

public class CategoryAndApp {
  public final DotsCategory category;
  public final DotsShared.ApplicationSummary appSummary;

  public CategoryAndApp(DotsCategory category, DotsShared.ApplicationSummary appSummary) {
    this.category = category;
    this.appSummary = appSummary;
  }

  public String getAppId() {
    return appSummary == null ? null : appSummary.getAppId();
  }

  /**
   * The context is not used. This needs a non-null appSummary, unlike getAppId.
   */
  public String getTitle(Context context) {
    return appSummary.getTitle();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof CategoryAndApp) {
      CategoryAndApp other = (CategoryAndApp) o;
      // Categories are compared by identity and app ids by value, which matches the fields hashed
      // in hashCode.
      return other.category == category
          && Objects.equal(other.getAppId(), getAppId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(category, getAppId());
  }

  @Override
  public String toString() {
    // Prints "null" when there is no category. Otherwise it prints the category followed by "/"
    // and the app id, which may itself be null.
    return category == null ? "null" : category.toString() + "/" + getAppId();
  }
}
