/*
 * Static factories that put together AnalyticsEvent protobuf builders for views, audio, video and
 * preference changes. Every factory ends in the ApplicationSummary form of newEvent. That method
 * rejects calls on the main thread, gives the event a random id and a creation time, and copies in
 * whichever category, action, label, app, section, post and page values are present. The audio,
 * video and basic helpers first fetch the post summary, application and section name from the
 * DotsDepend caches, so callers can pass just ids. Builders are returned unbuilt, so callers can
 * add more fields.
 */
package com.google.apps.dots.android.dotslib.analytics;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.UUID;

public class AnalyticsEventBuilder {
  public static final String VIEW_CATEGORY = "view";
  public static final String NAV_CATEGORY = "navigation";
  public static final String GENERAL_CATEGORY = "general";
  public static final String UI_CATEGORY = "ui";

  public static final String VIEW_ACTION = "view";
  public static final String NAV_GOTO_MENU_ACTION = "navgotomenu";
  public static final String NAV_THUMBNAIL_SCRUBBER_ACTION = "navthumbnailscrubber";
  public static final String SHOW_GOTO_MENU_ACTION = "showgotomenu";
  public static final String AUDIO_ACTION = "audio";
  public static final String VIDEO_ACTION = "video";
  public static final String ENTER_OUTLINE_MODE_ACTION = "enteroutlinemode";
  public static final String EXIT_OUTLINE_MODE_ACTION = "exitoutlinemode";
  public static final String PREFERENCE_ACTION = "setPreference";
  public static final String SWITCH_TO_REPLICA_ACTION = "switchtoreplica";
  public static final String SWITCH_TO_TEXT_ACTION = "switchtotext";
  public static final String UNKNOWN_ACTION = "unknown";

  public static final String TRANSLATE_ACTION = "translate";

  public static final String DOWNLOAD_ACTION = "download";
  public static final String DOWNLOAD_STARTED_LABEL = "downloadstarted";
  public static final String DOWNLOAD_COMPLETED_LABEL = "downloadcompleted";
  public static final String FAILURE_LABEL = "failure";

  public static final String LINKED_SECTION_NAME = "linkedSection";
  public static final String EXTERNAL_URL_NAME = "url";
  public static final String MEDIA_URL_NAME = "mediaUrl";

  public static final String PAGE_SWIPE_LABEL = "pageSwipe";

  public static final String TOC_SECTION_ID = "TOC";

  private AnalyticsEventBuilder() {
    // Private Constructor
  }

  public static AnalyticsEvent.Builder preferenceAnalyticsEvent(String key, String value) {
    // The label reads "key = value"; for example, key theme with value dark gives "theme = dark".
    // The (Application) null cast picks the overload that converts an Application, because a bare
    // null would be ambiguous between the two newEvent overloads. No app, section, post or page is
    // attached.
    AnalyticsEvent.Builder analyticsEvent =
        newEvent(UI_CATEGORY, PREFERENCE_ACTION, String.format("%s = %s", key, value),
            (Application) null, null, null, null, null);
    analyticsEvent.addCustomPrefixStrings("currents");
    analyticsEvent.addCustomPrefixStrings(UI_CATEGORY);
    analyticsEvent.addCustomPrefixStrings("settings");
    // The raw key and value are also kept as a name/value pair, separate from the formatted label.
    AnalyticsEvent.NameValuePair.Builder nameValuePair =
        AnalyticsEvent.NameValuePair.newBuilder().setName(key).setValue(value);
    analyticsEvent.addAdditionalData(nameValuePair);
    return analyticsEvent;
  }

  public static AnalyticsEvent.Builder getBasicAnalyticsEvent(PostSummary postSummary) {
    // A null summary gives an event with no app, section or post.
    return postSummary == null ? getBasicAnalyticsEvent(null, null, null) :
        getBasicAnalyticsEvent(postSummary.getAppId(), postSummary.getSectionId(), postSummary);
  }

  public static AnalyticsEvent.Builder getBasicAnalyticsEvent(String appId, String sectionId,
      PostSummary postSummary) {
    // Throws IllegalStateException when called on the main thread. The cache reads below run on
    // the calling thread.
    Preconditions.checkState(!DotsDepend.util().isMainThread());

    Application application = null;
    String sectionName = null;
    ApplicationDesign applicationDesign = null;
    // With a null appId or no cached design, application and section name stay null, but sectionId
    // and the post are still recorded.
    if (appId != null) {
      applicationDesign = DotsDepend.appDesignCache().get(appId);
    }
    if (applicationDesign != null) {
      application = applicationDesign.getApplication();
      Section section = ApplicationDesignUtil.getSection(applicationDesign, sectionId);
      if (section != null) {
        sectionName = section.getName();
      }
    }

    // Null category, action and label leave those fields unset on the returned builder.
    return newEvent(null, null, null, application, sectionId, sectionName, postSummary,
        null /* page */);
  }

  public static AnalyticsEvent.Builder getAudioViewEvent(AudioItem audio) {
    return getAudioEvent(audio, AnalyticsEventBuilder.VIEW_CATEGORY, null /* label */);
  }

  /**
   * Looks up the post by the audio item's post and app ids, then keys the design by the summary's
   * own app id. A missing summary leaves the app, section name and post empty, while
   * audio.sectionId is still recorded.
   */
  private static AnalyticsEvent.Builder getAudioEvent(AudioItem audio, String category,
      String label) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());

    Application application = null;
    String sectionName = null;
    PostSummary postSummary = DotsDepend.postSummaryCache().get(audio.postId, audio.appId);
    ApplicationDesign applicationDesign = null;
    if (postSummary != null) {
      applicationDesign = DotsDepend.appDesignCache().get(postSummary.getAppId());
    }
    if (applicationDesign != null) {
      application = applicationDesign.getApplication();
      Section section = ApplicationDesignUtil.getSection(applicationDesign, audio.sectionId);
      if (section != null) {
        sectionName = section.getName();
      }
    }

    // Audio and video events always carry page 0.
    return newEvent(category, AUDIO_ACTION, label, application, audio.sectionId, sectionName,
        postSummary, 0);
  }

  /**
   * Uses the same lookup chain as the audio event, but from explicit ids, with category view and
   * action video.
   */
  public static AnalyticsEvent.Builder getVideoEvent(String postId,
      String sectionId, String appId) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());

    Application application = null;
    String sectionName = null;
    PostSummary postSummary = DotsDepend.postSummaryCache().get(postId, appId);
    ApplicationDesign applicationDesign = null;
    if (postSummary != null) {
      applicationDesign = DotsDepend.appDesignCache().get(postSummary.getAppId());
    }
    if (applicationDesign != null) {
      application = applicationDesign.getApplication();
      Section section = ApplicationDesignUtil.getSection(applicationDesign, sectionId);
      if (section != null) {
        sectionName = section.getName();
      }
    }

    return newEvent(VIEW_CATEGORY, VIDEO_ACTION, null /* label */, application, sectionId,
        sectionName, postSummary, 0);
  }

  public static AnalyticsEvent.Builder newViewEvent(ApplicationSummary application, String sectionId,
      String sectionName, PostSummary postSummary, Integer page) {
    return newEvent(VIEW_CATEGORY, VIEW_ACTION, null, application, sectionId, sectionName,
        postSummary, page);
  }

  public static AnalyticsEvent.Builder newViewEvent(Application application, String sectionId,
      String sectionName, PostSummary postSummary, Integer page) {
    return newEvent(VIEW_CATEGORY, VIEW_ACTION, null, application, sectionId, sectionName,
        postSummary, page);
  }

  public static AnalyticsEvent.Builder newEvent(String category, String action, String label,
      Application application, String sectionId, String sectionName, PostSummary postSummary,
      Integer page) {
    // Only the app id, family id and name are copied. buildPartial skips the protobuf check for
    // required fields, so a partly filled summary is accepted.
    return newEvent(category, action, label, application == null ? null
        : ApplicationSummary.newBuilder()
            .setAppId(application.getAppId())
            .setAppFamilyId(application.getAppFamilyId())
            .setTitle(application.getName())
            .buildPartial(),
        sectionId, sectionName, postSummary, page);
  }

  public static AnalyticsEvent.Builder newEvent(String category, String action, String label,
      ApplicationSummary summary, String sectionId, String sectionName, PostSummary postSummary,
      Integer page) {
    // Every factory in this class reaches this check.
    Preconditions.checkState(!DotsDepend.util().isMainThread());

    AnalyticsEvent.Builder analyticsEvent = AnalyticsEvent.newBuilder();
    // Each call gets a fresh random UUID and the current wall-clock time in milliseconds, so two
    // events built from identical inputs are still distinct.
    analyticsEvent.setAnalyticsEventId(UUID.randomUUID().toString());
    analyticsEvent.setCreated(System.currentTimeMillis());

    // Empty strings are treated like null and left unset.
    if (!Strings.isNullOrEmpty(category)) {
      analyticsEvent.setCategory(category);
    }
    if (!Strings.isNullOrEmpty(action)) {
      analyticsEvent.setAction(action);
    }
    if (!Strings.isNullOrEmpty(label)) {
      analyticsEvent.setLabel(label);
    }
    if (summary != null) {
      analyticsEvent.setAppId(summary.getAppId());
      analyticsEvent.setAppName(summary.getTitle());

      String appFamilyId = summary.getAppFamilyId();
      if (appFamilyId != null) {
        analyticsEvent.setAppFamilyId(appFamilyId);
        // The family name comes from the family summary cache. It is recorded only when it is
        // non-empty and differs from the app title, so an app titled News in a family named News
        // gets no family name.
        AppFamilySummary appFamilySummary = DotsDepend.appFamilySummaryCache().get(appFamilyId);
        if (appFamilySummary != null) {
          String appFamilyName = appFamilySummary.getName();
          if (!Strings.isNullOrEmpty(appFamilyName) && !appFamilyName.equals(summary.getTitle())) {
            analyticsEvent.setAppFamilyName(appFamilyName);
          }
        }
      }
    }

    if (sectionId != null) {
      analyticsEvent.setSectionId(sectionId);
    }
    if (sectionName != null) {
      analyticsEvent.setSectionName(sectionName);
    }

    if (postSummary != null) {
      analyticsEvent.setPostId(postSummary.getPostId());
      analyticsEvent.setPostTitle(postSummary.getTitle());
      // The post's share URL goes into additional data under the name "url", not into a dedicated
      // field.
      analyticsEvent.addAdditionalData(AnalyticsEvent.NameValuePair.newBuilder()
          .setName(AnalyticsEventBuilder.EXTERNAL_URL_NAME)
          .setValue(postSummary.getShareUrl()));
    }
    // page is boxed so that null can mean "no page".
    if (page != null) {
      analyticsEvent.setPage(page);
    }
    return analyticsEvent;
  }

  /**
   * A provider for {@code AnalyticsEvent}s.
   */
  public static interface AnalyticsEventProvider extends Provider<AnalyticsEvent> {}
}
