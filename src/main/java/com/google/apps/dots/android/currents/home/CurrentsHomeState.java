/*
 * Holds a fixed position on the home screen: category, app and app page, section and section page,
 * and post. A position can be rebuilt from local preferences, copied with a new category, or
 * passed through a Parcel. Equality covers those six fields only. The mutable appSummary and
 * appFamilySummary are attached after construction and are neither compared, printed nor parceled.
 * The story fragment uses instances both for the page it has reached and for the page it is asked
 * to reach.
 */
package com.google.apps.dots.android.currents.home;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

/**
 * State information about the Screen Slide activity that we successfully navigated to. Some state
 * may be considered 'desired' state, so this should not necessarily be used for external
 * announcements of state. e.g. we may switching apps, but have not yet stabilized on the desired
 * page.
 */
public class CurrentsHomeState implements Parcelable {

  /**
   * Used only by the no-argument constructor.
   */
  private static final DotsCategory DEFAULT_CATEGORY = DotsCategory.NEWS;

  public final DotsCategory category;
  public final String appId;
  public final int appPage;
  public final String sectionId;
  public final int sectionPage;
  public final String postId;

  /**
   * Set by callers after construction; it is left out of equals, toString and the parcel, so two
   * states can be equal while carrying different summaries.
   */
  public DotsShared.ApplicationSummary appSummary;
  public DotsShared.AppFamilySummary appFamilySummary;

  public static CurrentsHomeState fromPreferences(LocalPreferences prefs) {
    DotsCategory category = null;
    String appId = null;
    int appPage = 0;
    String sectionId = null;
    String postId = null;
    // -1 means no category was stored; any non-negative value is read as a DotsCategory ordinal,
    // the same encoding writeToParcel uses.
    int categoryIndex =
        prefs.getInt("currentsHomeCurrentCategory", -1);
    if (categoryIndex >= 0) {
      category = DotsCategory.values()[categoryIndex];
    }
    appId = prefs.getString("currentsHomeCurrentAppId");
    appPage = prefs.getInt("currentsHomeCurrentAppPage", 0);
    sectionId = prefs.getString("currentsHomeCurrentSectionId");
    postId = prefs.getString("currentsHomeCurrentPostId");
    // Returns null only when neither a category nor an app id was stored, so callers can tell that
    // nothing was saved. The section page is never read from preferences and is always restored as
    // 0; for example, a stored category ordinal of 0 with no app id still yields a state with
    // category values()[0].
    return category == null && appId == null ? null : new CurrentsHomeState(category, appId,
        appPage,
        sectionId, 0, postId);
  }

  /**
   * Default starting point: the news category with no app, section or post, and both pages at 0.
   */
  public CurrentsHomeState() {
    category = DEFAULT_CATEGORY;
    appId = null;
    appPage = 0;
    sectionId = null;
    sectionPage = 0;
    postId = null;
  }

  public CurrentsHomeState(DotsCategory category, String appId, int appPage) {
    this.category = category;
    this.appId = appId;
    this.appPage = appPage;
    this.sectionId = null;
    this.sectionPage = 0;
    this.postId = null;
  }

  public CurrentsHomeState(DotsCategory category, String appId, int appPage, String sectionId,
      int sectionPage, String postId) {
    this.category = category;
    this.appId = appId;
    this.appPage = appPage;
    this.sectionId = sectionId;
    this.sectionPage = sectionPage;
    this.postId = postId;
  }

  @Override
  public String toString() {
    return String.format("{%s/%s/%d/%s/%d/%s}", category, appId, appPage,
        sectionId, sectionPage,
        postId);
  }

  /**
   * Category is compared by identity, which is exact for enum constants. The strings use the
   * null-safe Objects.equal, so two null ids count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof CurrentsHomeState) {
      CurrentsHomeState that = (CurrentsHomeState) o;
      return this.category == that.category
          && this.appPage == that.appPage
          && Objects.equal(this.postId, that.postId)
          && Objects.equal(this.appId, that.appId)
          && Objects.equal(this.sectionId, that.sectionId)
          && this.sectionPage == that.sectionPage;
    }
    return false;
  }

  /**
   * Return a clone with the given new category.
   */
  public CurrentsHomeState setCategory(DotsCategory newCategory) {
    // appSummary and appFamilySummary are not copied to the new instance.
    return new CurrentsHomeState(newCategory, appId, appPage, sectionId, sectionPage, postId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // A null category is written as -1 so createFromParcel can restore null. The write order here
    // must match the read order in CREATOR field for field.
    out.writeInt(category == null ? -1 : category.ordinal());
    out.writeString(appId);
    out.writeInt(appPage);
    out.writeString(sectionId);
    out.writeInt(sectionPage);
    out.writeString(postId);
  }

  public static final Parcelable.Creator<CurrentsHomeState> CREATOR =
      new Parcelable.Creator<CurrentsHomeState>() {
        @Override
        public CurrentsHomeState createFromParcel(Parcel in) {
          DotsCategory category = null;
          // Reads in exactly the order writeToParcel wrote; a negative index restores a null
          // category.
          int categoryIndex = in.readInt();
          if (categoryIndex >= 0) {
            category = DotsCategory.values()[categoryIndex];
          }
          String appId = in.readString();
          int appPage = in.readInt();
          String sectionId = in.readString();
          int sectionPage = in.readInt();
          String postId = in.readString();
          return new CurrentsHomeState(category, appId, appPage, sectionId,
              sectionPage, postId);
        }

        @Override
        public CurrentsHomeState[] newArray(int size) {
          return new CurrentsHomeState[size];
        }
      };
}
