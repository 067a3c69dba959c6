/*
 * Builds the helpers a feedback send needs as soon as the activity is created, then passes local
 * preferences and feedback information gathered from this activity to the feedback mechanism
 * chosen through the device utilities.
 */
package com.google.apps.dots.android.app.activity;

import android.app.Activity;
import android.os.Bundle;

import com.google.apps.dots.android.app.feedback.FeedbackInformation;
import com.google.apps.dots.android.app.feedback.FeedbackMechanism;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.StrictChecker;

/**
 * Start the feedback screen.
 */
public class StartFeedbackActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AndroidUtil util = new AndroidUtil(getApplication());
    LocalPreferences prefs = new LocalPreferences(
        getApplication(), util, new StrictChecker(util));
    // INSTANCE is applied to the same AndroidUtil the preferences were built with.
    FeedbackMechanism mechanism = FeedbackMechanism.INSTANCE.apply(util);
    FeedbackInformation info = new FeedbackInformation(this);
    mechanism.sendFeedback(prefs, info);
  }
}
