// Stand-in for the user-feedback client: takes each report and keeps it here instead of showing
// the feedback screen and sending it.
package com.google.userfeedback.android.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserFeedback {
  private static final String TAG = "UserFeedback";

  private static final List<UserFeedbackSpec> reports = new ArrayList<UserFeedbackSpec>();

  public void startFeedback(UserFeedbackSpec spec) {
    synchronized (reports) {
      reports.add(spec);
    }
    Log.i(TAG, "Feedback report kept, category " + spec.getCategoryTag());
  }

  /** The reports taken so far, oldest first. */
  public static List<UserFeedbackSpec> getReports() {
    synchronized (reports) {
      return new ArrayList<UserFeedbackSpec>(reports);
    }
  }
}
