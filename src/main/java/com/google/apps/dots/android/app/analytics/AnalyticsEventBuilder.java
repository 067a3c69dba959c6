package com.google.apps.dots.android.app.analytics;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.content.AppFamilySummaryCache;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.ApplicationDesignUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Provider;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AnalyticsEvent.Builder;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.IssueType;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.UUID;

/**
 * A helper class to construct analytics events.
 */
public class AnalyticsEventBuilder {

  public static final String NAV_GOTO_MENU_ACTION = "navgotomenu";
  public static final String NAV_THUMBNAIL_SCRUBBER_ACTION = "navthumbnailscrubber";
  public static final String SHOW_GOTO_MENU_ACTION = "showgotomenu";
  public static final String UI_CATEGORY = "ui";
  public static final String PREFERENCE_ACTION = "setPreference";
  // Analytics event for a user trying to translate an article.
  public final static String TRANSLATE_ACTION = "translate";

  public final static String NAV_CATEGORY = "navigation";
  public final static String VIEW_ACTION = "view";
  public final static String VIEW_CATEGORY = "view";
  public final static String TOC_SECTION_ID = "TOC";
  public static final String UNKNOWN_ACTION = "unknown";
  public static final String GENERAL_CATEGORY = "general";

  public static final String LINKED_SECTION_NAME = "linkedSection";

  public static final String EXTERNAL_URL_NAME = "url";

  // Analytics events for entering and leaving outline mode.
  public final static String ENTER_OUTLINE_MODE_ACTION = "enteroutlinemode";
  public final static String EXIT_OUTLINE_MODE_ACTION = "exitoutlinemode";
  // Analytics events for switching replica and text view.
  public final static String SWITCH_TO_REPLICA_ACTION = "switchtoreplica";
  public final static String SWITCH_TO_TEXT_ACTION = "switchtotext";

  public static final String PAGE_SWIPE_LABEL = "pageSwipe";
  public static final String FAILURE_LABEL = "failure";

  public interface AnalyticsEventProvider extends Provider<AnalyticsEvent> {

  }

  private AnalyticsEventBuilder() {
  }

  public static Builder preferenceAnalyticsEvent(String key, String value) {
    // The cast picks the Application overload, since a bare null would match both newEvent
    // overloads. Example: key "theme", value "dark" gives the label "theme = dark". The prefix
    // strings are added in the order currents, ui, settings.
    return newEvent(UI_CATEGORY, PREFERENCE_ACTION, String.format("%s = %s", key, value), (Application) null,
        null, null, null, null).addCustomPrefixStrings("currents").addCustomPrefixStrings(UI_CATEGORY)
        .addCustomPrefixStrings("settings").addAdditionalData(
            AnalyticsEvent.NameValuePair.newBuilder().setName(key).setValue(value));
  }

  /**
   * Builds and returns a basic {@link AnalyticsEvent} from a {@link PostSummary}, empty category, action and label.
   *
   * Consider this a synchronous disk operation, as it hits the ApplicationDesignCache to get the {@link ApplicationDesign}.
   */
  public static Builder getBasicAnalyticsEvent(PostSummary postSummary) {
    // A null post gives an event with no app, section or post fields.
    if (postSummary == null) {
      return getBasicAnalyticsEvent(null, null, null);
    } else {
      return getBasicAnalyticsEvent(postSummary.getAppId(), postSummary.getSectionId(), postSummary);
    }
  }

  /**
   * Builds and returns a basic {@link AnalyticsEvent} from a {@link PostSummary}, empty category, action and label.
   *
   * Consider this a synchronous disk operation, as it hits the ApplicationDesignCache to get the {@link ApplicationDesign}.
   */
  public static Builder getBasicAnalyticsEvent(String appId, String sectionId, PostSummary postSummary) {
    // Throws IllegalStateException on the main thread, because the design cache read is a disk
    // read.
    Preconditions.checkState(!DotsDepend.getInstance(AndroidUtil.class).isMainThread());
    Application app = null;
    String sectionName = null;
    ApplicationDesign appDesign = null;
    // Without an app ID the cache is skipped and the event carries no app fields.
    if (appId != null) {
      appDesign = ApplicationDesignCache.getSingleton().get(appId);
    }
    if (appDesign != null) {
      app = appDesign.getApplication();
      // The section name is set only when the design contains the section. The section ID is
      // recorded even when it does not.
      Section section = ApplicationDesignUtil.getSection(appDesign, sectionId);
      if (section != null) {
        sectionName = section.getName();
      }
    }
    return newEvent(null, null, null, app, sectionId, sectionName, postSummary, null);
  }

  /**
   * Builds and returns an {@link AnalyticsEvent} for an {@link ApplicationSummary} as a view
   * event.
   *
   * Consider this a synchronous disk operation, as it hits the AppFamilySummaryCache to
   * get the app family name.
   */
  public static Builder newViewEvent(ApplicationSummary app, String sectionId, String sectionName,
                                     PostSummary postSummary, Integer page) {
    // View events use "view" as both category and action, with no label.
    return newEvent(VIEW_CATEGORY, VIEW_ACTION, null, app, sectionId, sectionName, postSummary, page);
  }

  /**
   * Builds and returns an {@link AnalyticsEvent} for an {@link Application} as a view event.
   *
   * Consider this a synchronous disk operation, as it hits the AppFamilySummaryCache to get the app family name.
   */
  public static Builder newViewEvent(Application app, String sectionId, String sectionName,
                                     PostSummary postSummary, Integer page) {
    return newEvent(VIEW_CATEGORY, VIEW_ACTION, null, app, sectionId, sectionName, postSummary, page);
  }

  /**
   * Builds and returns a {@link AnalyticsEvent} from a {@link Application}. Consider this a synchronous disk
   * operation, as it hits the {@link com.google.apps.dots.android.app.content.AppFamilySummaryCache} to get the app family name.
   */
  public static Builder newEvent(String category, String action, String label,
                                 Application app, String sectionId, String sectionName,
                                 PostSummary postSummary, Integer page) {
    // Only the app ID, family ID and title are carried over. buildPartial does not throw for
    // required fields that are left unset.
    ApplicationSummary summary = app == null ? null : ApplicationSummary.newBuilder()
        .setAppId(app.getAppId())
        .setAppFamilyId(app.getAppFamilyId())
        .setTitle(app.getName())
        .buildPartial();

    return newEvent(category, action, label, summary, sectionId, sectionName, postSummary, page);

  }

  /*
   * Bare bones event builder method for the eventBuilder utility class.
   */
  public static Builder newEvent(String category, String action, String label,
                                 ApplicationSummary app, String sectionId, String sectionName,
                                 PostSummary postSummary, Integer page) {
    // Must run off the main thread because the app family cache is read below.
    Preconditions.checkState(!DotsDepend.getInstance(AndroidUtil.class).isMainThread());
    Builder builder = AnalyticsEvent.newBuilder();
    // Each call gets a fresh random ID and the current wall-clock time, so two events never share
    // an ID.
    builder.setAnalyticsEventId(UUID.randomUUID().toString());
    builder.setCreated(System.currentTimeMillis());
    // A null or empty category, action or label leaves the field unset rather than empty.
    if (!Strings.isNullOrEmpty(category)) {
      builder.setCategory(category);
    }
    if (!Strings.isNullOrEmpty(action)) {
      builder.setAction(action);
    }
    if (!Strings.isNullOrEmpty(label)) {
      builder.setLabel(label);
    }
    if (app != null) {
      builder.setAppId(app.getAppId());
      builder.setAppName(app.getTitle());
      String appFamilyId = app.getAppFamilyId();
      if (appFamilyId != null) {
        builder.setAppFamilyId(appFamilyId);
        // Get app family name, if cached.
        AppFamilySummary appFamilySummary = AppFamilySummaryCache.getSingleton().get(appFamilyId);
        if (appFamilySummary != null) {
          // The family name is recorded only for MULTIPLE issue families. A cache miss or any
          // other issue type leaves only the family ID.
          if (appFamilySummary.getIssueType() == IssueType.MULTIPLE) {
            builder.setAppFamilyName(appFamilySummary.getName());
          }
        }
      }
    }
    if (sectionId != null) {
      builder.setSectionId(sectionId);
    }
    if (sectionName != null) {
      builder.setSectionName(sectionName);
    }
    // A post adds its ID and title, plus a "url" name/value pair holding the share URL.
    if (postSummary != null) {
      builder.setPostId(postSummary.getPostId());
      builder.setPostTitle(postSummary.getTitle());
      builder.addAdditionalData(AnalyticsEvent.NameValuePair.newBuilder().setName(EXTERNAL_URL_NAME)
          .setValue(postSummary.getShareUrl()));
    }
    // A null page leaves the page field unset.
    if (page != null) {
      builder.setPage(page);
    }
    return builder;
  }
}
