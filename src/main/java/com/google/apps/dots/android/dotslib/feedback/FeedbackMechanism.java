/*
 * Declares how feedback and crash reports leave the app. Callers apply INSTANCE to an AndroidUtil
 * to get an implementation, then call sendFeedback or sendCrashReport with the preferences and the
 * information to send.
 */
package com.google.apps.dots.android.dotslib.feedback;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.base.Function;

/**
 * A way of sending user feedback and crash reports.
 */
public interface FeedbackMechanism {
  /**
   * Picks the mechanism: the Google feedback client for installs from the market, whose installer
   * package provides it, and e-mail otherwise.
   */
  Function<AndroidUtil, FeedbackMechanism> INSTANCE =
      new Function<AndroidUtil, FeedbackMechanism>() {
    @Override
    public FeedbackMechanism apply(AndroidUtil util) {
      // Builds a new mechanism on every apply. The choice turns only on
      // isInstalledFromMarketOrBazaar; every other install falls back to EmailFeedbackMechanism.
      return util.isInstalledFromMarketOrBazaar()
          ? new GoogleFeedbackMechanism(util) : new EmailFeedbackMechanism();
    }
  };

  void sendFeedback(LocalPreferences prefs, FeedbackInformation info);

  void sendCrashReport(LocalPreferences prefs, FeedbackInformation info);
}
