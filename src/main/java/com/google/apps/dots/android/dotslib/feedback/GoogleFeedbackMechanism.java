/*
 * Sends user feedback and crash reports through the userfeedback library's UserFeedback API. Both
 * public methods follow the same path: startSpec builds a UserFeedbackSpec holding the activity, a
 * category tag, the account and the screenshot; a fixed set of named text/plain blobs is attached;
 * then a new UserFeedback starts the flow. The tag is chosen from util.isMagazines() and
 * util.isProduction(prefs). sendCrashReport also attaches all thread stacks and, when present, the
 * converted CrashInfo. The injected AndroidUtil is the only instance state.
 */
package com.google.apps.dots.android.dotslib.feedback;

import android.accounts.Account;
import android.app.Activity;
import android.app.ApplicationErrorReport.CrashInfo;
import android.graphics.Bitmap;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.userfeedback.android.api.UserFeedback;
import com.google.userfeedback.android.api.UserFeedbackCrashBuilder;
import com.google.userfeedback.android.api.UserFeedbackCrashData;
import com.google.userfeedback.android.api.UserFeedbackSpec;

import java.util.Map;

class GoogleFeedbackMechanism implements FeedbackMechanism {
  /**
   * Category tags: the four non-dev tags are a base package string plus a report-type suffix,
   * while the two dev tags are plain literals.
   */
  private static class GFeedbackCategories {
    private static final String FEEDBACK_CATEGORY = ".USER_INITIATED_FEEDBACK_REPORT";
    private static final String CRASH_REPORT_CATEGORY = ".CRASH_REPORT";
    private static final String CURRENTS_BASE = "com.google.android.apps.currents";
    private static final String MAGAZINES_BASE = "com.google.android.apps.magazines";

    public static final String CURRENTS_FEEDBACK_PROD = CURRENTS_BASE + FEEDBACK_CATEGORY;
    public static final String CURRENTS_CRASH_PROD = CURRENTS_BASE + CRASH_REPORT_CATEGORY;
    public static final String CURRENTS_FEEDBACK_DEV = "currents_feedback_dev";
    public static final String CURRENTS_CRASH_DEV = "currents_crashes_dev";

    public static final String MAGAZINES_FEEDBACK = MAGAZINES_BASE + FEEDBACK_CATEGORY;
    public static final String MAGAZINES_CRASH = MAGAZINES_BASE + CRASH_REPORT_CATEGORY;
  }

  /**
   * Passed unchanged as the log filter argument of every UserFeedbackSpec created in startSpec.
   */
  private static final String LOG_FILTER = null;
  private final AndroidUtil util;

  /**
   * The util supplies the API URL and the flavor and build-type checks that pick category tags.
   */
  GoogleFeedbackMechanism(AndroidUtil util) {
    this.util = util;
  }

  @Override
  public void sendFeedback(final LocalPreferences prefs, final FeedbackInformation info) {
    computeFeedbackCategoryTag(prefs);
    final Activity activity = info.getActivity();
    final UserFeedbackSpec spec = startSpec(prefs, computeFeedbackCategoryTag(prefs), info);
    // ImmutableMap.of rejects null keys and values, so deviceInfo is wrapped in nullToEmpty, while
    // a null app name or API URL would throw here; entries are iterated in the listed order.
    Map<String, String> customData = ImmutableMap.of("appName",
        activity.getString(ResourceResolver.getAppName(activity)), "apiUrl", util.getApiUrl(prefs),
        "deviceInfo", Strings.nullToEmpty(info.readDeviceInfo()));
    for (Map.Entry<String, String> entry : customData.entrySet()) {
      // String.getBytes() with no argument encodes using the platform default charset.
      spec.addProductSpecificBinaryData(entry.getKey(), "text/plain", entry.getValue().getBytes());
    }
    UserFeedback uf = new UserFeedback();
    // Starting the flow only after every blob is added means the spec is complete when handed to
    // the library.
    uf.startFeedback(spec);
  }

  @Override
  public void sendCrashReport(final LocalPreferences prefs, final FeedbackInformation info) {
    final Activity activity = info.getActivity();
    // Same construction as sendFeedback, but with the crash category tag and an extra allStacks
    // entry.
    final UserFeedbackSpec spec = startSpec(prefs, computeCrashCategoryTag(prefs), info);
    Map<String, String> customData = ImmutableMap.of("appName",
        activity.getString(ResourceResolver.getAppName(activity)), "apiUrl", util.getApiUrl(prefs),
        "deviceInfo", Strings.nullToEmpty(info.readDeviceInfo()),
        "allStacks", Strings.nullToEmpty(info.readAllStacks()));
    for (Map.Entry<String, String> entry : customData.entrySet()) {
      spec.addProductSpecificBinaryData(entry.getKey(), "text/plain", entry.getValue().getBytes());
    }
    final UserFeedbackCrashData crashData =
        crashInfoToCrashData(info.readCrashInfo());
    // readCrashInfo may yield null, in which case no crash data is set and the spec carries only
    // the text blobs, account and screenshot.
    if (crashData != null) {
      spec.setCrashData(crashData);
    }
    UserFeedback uf = new UserFeedback();
    uf.startFeedback(spec);
  }

  private static UserFeedbackCrashData crashInfoToCrashData(
      final CrashInfo crashInfo) {
    // Copies each CrashInfo field one-to-one into the builder, and returns null for null input
    // rather than building an empty crash record.
    return crashInfo == null ?
        null :
        UserFeedbackCrashBuilder.newInstance()
            .setExceptionClassName(crashInfo.exceptionClassName)
            .setThrowFileName(crashInfo.throwFileName)
            .setThrowLineNumber(crashInfo.throwLineNumber)
            .setThrowClassName(crashInfo.throwClassName)
            .setThrowMethodName(crashInfo.throwMethodName)
            .setStackTrace(crashInfo.stackTrace)
            .setExceptionMessage(crashInfo.exceptionMessage)
            .build();
  }

  private UserFeedbackSpec startSpec(final LocalPreferences prefs, final String categoryTag,
      final FeedbackInformation info) {
    // The account is selected only when prefs has one; otherwise the spec keeps whatever default
    // the library applies.
    UserFeedbackSpec spec = new UserFeedbackSpec(info.getActivity(), LOG_FILTER, categoryTag);
    Account account = prefs.getAccount();
    if (account != null) {
      spec.setSelectedAccount(account.name);
    }
    Bitmap screenshot = info.readScreenshot();
    // The screenshot flag follows whether a bitmap was read, and setScreenshot is still called
    // when it is null.
    spec.setScreenshotEnabled(screenshot != null);
    spec.setScreenshot(screenshot);
    return spec;
  }

  private String computeFeedbackCategoryTag(final LocalPreferences prefs) {
    // isMagazines wins regardless of build type, and isProduction is consulted only otherwise. For
    // example, isMagazines false with isProduction true gives CURRENTS_FEEDBACK_PROD, and both
    // false gives CURRENTS_FEEDBACK_DEV.
    return util.isMagazines() ? GFeedbackCategories.MAGAZINES_FEEDBACK :
        util.isProduction(prefs) ? GFeedbackCategories.CURRENTS_FEEDBACK_PROD :
            GFeedbackCategories.CURRENTS_FEEDBACK_DEV;
  }

  private String computeCrashCategoryTag(final LocalPreferences prefs) {
    // Mirrors computeFeedbackCategoryTag with the crash constants, so feedback and crash reports
    // from the same app state are tagged with the same flavor and build type.
    return util.isMagazines() ? GFeedbackCategories.MAGAZINES_CRASH :
        util.isProduction(prefs) ? GFeedbackCategories.CURRENTS_CRASH_PROD :
            GFeedbackCategories.CURRENTS_CRASH_DEV;
  }
}
