/*
 * As soon as it is created, this activity builds its own util, strict checker and local
 * preferences from the application, gets a feedback mechanism from INSTANCE.apply, and sends
 * feedback with information gathered from this activity. It sets no content view and never calls
 * finish itself.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.os.Bundle;

import com.google.apps.dots.android.dotslib.feedback.FeedbackInformation;
import com.google.apps.dots.android.dotslib.feedback.FeedbackMechanism;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.StrictChecker;

/**
 * Top-level launcher for the feedback mechanism.
 */
public class StartFeedbackActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AndroidUtil andUtil = new AndroidUtil(getApplication());
    StrictChecker strictChecker = new StrictChecker(andUtil);
    LocalPreferences prefs = new LocalPreferences(getApplication(), andUtil, strictChecker);
    FeedbackMechanism mechanism = FeedbackMechanism.INSTANCE.apply(andUtil);
    FeedbackInformation feedbackInfo = new FeedbackInformation(this);
    mechanism.sendFeedback(prefs, feedbackInfo);
  }
}
