/*
 * Turns a feedback request or crash report into an email draft and hands it to whichever app the
 * user picks. Both public methods take the recipient and subject from string resources, with the
 * app name plus subtitle and the current date formatted into the subject, and then call sendEmail.
 * Feedback goes out with an empty body. A crash report builds its body from stack traces, device
 * info and a random crash id, and attaches the heap dump file if one exists.
 */
package com.google.apps.dots.android.dotslib.feedback;

import android.app.Activity;
import android.app.ApplicationErrorReport.CrashInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * An implementation of {@link FeedbackMechanism} that builds an e-mail and launches an external
 * application to send it.
 */
class EmailFeedbackMechanism implements FeedbackMechanism {
  @Override
  public void sendFeedback(LocalPreferences prefs, FeedbackInformation info) {
    Activity activity = info.getActivity();
    String recipient = activity.getString(R.string.feedback_email_recipient);
    String subject = activity.getString(R.string.feedback_email_subject, AndroidUtil
        .getAppName(activity)
        + " " + AndroidUtil.getAppSubtitle(activity), new Date());
    String body = "";
    sendEmail(activity, recipient, subject, body, null);
  }

  @Override
  public void sendCrashReport(LocalPreferences prefs, FeedbackInformation info) {
    Activity activity = info.getActivity();
    String recipient = activity.getString(R.string.crash_email_recipient);
    String subject = activity.getString(R.string.crash_email_subject, AndroidUtil
        .getAppName(activity)
        + " " + AndroidUtil.getAppSubtitle(activity), new Date());
    String body = info.readDeviceInfo();
    CrashInfo crashInfo = info.readCrashInfo();
    String allStacks = info.readAllStacks();
    // When the crash carries its own stack trace, that trace comes first, ahead of the all-threads
    // dump, so the body reads: crash trace, all stacks, device info, crash id.
    if ((crashInfo != null) && !Strings.isNullOrEmpty(crashInfo.stackTrace)) {
      allStacks = crashInfo.stackTrace + "\n\n" + allStacks;
    }
    if (allStacks != null) {
      body = allStacks + "\n\n" + body;
    }
    // A random UUID tag gives each report a distinct id at the end of the body.
    body += "\n\n[crashid:" + UUID.randomUUID() + "]";
    sendEmail(activity, recipient, subject, body, info.getHprofFile());
  }

  private void sendEmail(Context context, String recipient, String subject, String body,
      File attachment) {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given Context is not an Activity.
    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    sendIntent.setType("vnd.android.cursor.dir/email");
    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
    // Only an existing regular file is attached; a null, missing or directory path sends the mail
    // without an attachment.
    if (attachment != null && attachment.exists() && attachment.isFile()) {
      sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
    }
    // The chooser makes the system show an app picker titled "Email:" instead of launching one
    // handler directly.
    context.startActivity(Intent.createChooser(sendIntent, "Email:"));
  }
}
