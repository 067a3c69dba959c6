/*
 * Decides whether to ask the user to consent to data collection for a subscribed application and,
 * if so, shows that request as an alert dialog. showIfNecessary compares the application's policy
 * with the choice stored on the subscription. It reports NOT_SHOWN to the callback at once, or
 * hands off to show. show builds the message, swaps its link for one that opens the privacy
 * policy, and wires the buttons so that agreeing or declining saves the choice and reports it. A
 * one-element flag shared by the button and dismiss listeners keeps a button click from also being
 * reported as a dismissal.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.BrowserActivity;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.Application.DataCollectionPolicy;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DataCollectionChoice;
import com.google.protos.dots.DotsShared.Library.Subscription;

public class DataCollectionDialog {

  /**
   * Passed to the caller's callback, pairing the policy that applied with what happened to the
   * dialog.
   */
  public static class Result {
    public final DataCollectionPolicy policy;
    public final Choice choice;

    public Result(DataCollectionPolicy policy, Choice choice) {
      this.policy = policy;
      this.choice = choice;
    }
  }

  /**
   * NOT_SHOWN covers both "no consent needed" and "device offline"; USER_DISMISSED means the
   * dialog closed without either button being pressed.
   */
  public enum Choice {
    NOT_SHOWN, USER_AGREE, USER_DECLINE, USER_DISMISSED
  }

  /**
   * Returns the showing dialog, or null when none is shown; a null subscription or design returns
   * null without invoking onDismiss at all.
   */
  public static Dialog showIfNecessary(DotsActivity activity, ApplicationDesign
      appDesign, Subscription subscription, DotsSimpleCallback<Result> onDismiss) {
    if (subscription == null || appDesign == null) {
      return null;
    }
    Application application = appDesign.getApplication();
    DataCollectionPolicy policy = application.getDataCollectionPolicy();
    DataCollectionChoice dataCollectionChoice = subscription.getDataCollectionChoice();

    // Determine whether we will show the dialog.
    boolean showDialog;
    // REQUIRED re-prompts until the stored choice is AGREED, so a DECLINED user is asked again on
    // every call; OPT_IN asks only while NOT_ASKED; any other policy never asks.
    switch (policy) {
      case REQUIRED:
        showDialog = !dataCollectionChoice.equals(DataCollectionChoice.AGREED);
        break;
      case OPT_IN:
        showDialog = (dataCollectionChoice.equals(DataCollectionChoice.NOT_ASKED));
        break;
      default:
        showDialog = false;
    }
    // When offline, even a pending REQUIRED consent is skipped and reported as NOT_SHOWN.
    showDialog = showDialog && activity.isDeviceOnline();
    if (!showDialog) {
      // The dialog isn't being shown - inform the caller.
      onDismiss.onResult(new Result(policy, Choice.NOT_SHOWN));
      return null;
    } else {
      return show(activity, application, policy, subscription, onDismiss);
    }
  }

  private static Dialog show(final Context context, Application application,
      final DataCollectionPolicy policy, final Subscription subscription,
      final DotsSimpleCallback<Result> onDismiss) {
    int messageId;
    // Only REQUIRED and OPT_IN reach here from showIfNecessary, so the default branch means
    // OPT_IN.
    switch (policy) {
      case REQUIRED:
        messageId = R.string.data_collection_required_message;
        break;
      default:
        messageId = R.string.data_collection_opt_in_message;
    }

    final String appId = application.getAppId();
    String appName = application.getName();
    Account account = DotsDepend.prefs().getAccount();
    // The account name (empty when there is no account) fills the first format argument and the
    // app name the second; parsing the HTML turns the resource's link into a URLSpan.
    CharSequence message = Html.fromHtml(
        context.getString(messageId, account == null ? "" : account.name, appName));
    SpannableString spannableMessage = new SpannableString(message);
    // The message resource must contain at least one link, because the replacement reads the first
    // span unconditionally.
    replacePlaceholderLink(context, spannableMessage, appId);

    // An array is used because the anonymous listeners can capture only final locals; a button
    // sets it before the dialog dismisses itself, so the dismiss listener then sends nothing more.
    final boolean[] userClickedButton = new boolean[1];
    AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.data_collection_title)
        .setMessage(spannableMessage)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            userClickedButton[0] = true;
            updateSubscription(context, subscription, true);
            onDismiss.onResult(new Result(policy, Choice.USER_AGREE));
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            userClickedButton[0] = true;
            updateSubscription(context, subscription, false);
            onDismiss.onResult(new Result(policy, Choice.USER_DECLINE));
          }
        })
        .create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!userClickedButton[0]) {
          onDismiss.onResult(new Result(policy, Choice.USER_DISMISSED));
        }
      }
    });
    // The message TextView exists only after show() has built the dialog's content, so the lookup
    // below has to come after this call.
    dialog.show();
    // Make the link actually clickable.
    TextView messageTextView = (TextView) dialog.findViewById(android.R.id.message);
    // Without a LinkMovementMethod, taps on the span never reach CustomURLSpan.onClick.
    messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    return dialog;
  }

  private static void replacePlaceholderLink(Context context, SpannableString ss, String appId) {
    // Get the placeholder link span
    URLSpan[] spans = ss.getSpans(0, ss.length(), URLSpan.class);
    URLSpan urlSpan = spans[0];
    int start = ss.getSpanStart(urlSpan);
    int end = ss.getSpanEnd(urlSpan);
    // Start, end and flags are copied so the new span covers the same text with the same
    // behaviour.
    int flags = ss.getSpanFlags(urlSpan);
    // Remove the placeholder span and replace it with custom span.
    ss.removeSpan(urlSpan);
    ss.setSpan(new CustomURLSpan(context, urlSpan, appId), start, end, flags);
  }

  /**
   * Keeps the placeholder's URL, but its click shows the app's privacy policy text instead of
   * opening that URL.
   */
  private static class CustomURLSpan extends URLSpan {

    private final Context context;
    private final String appId;

    public CustomURLSpan(Context context, URLSpan urlSpan, String appId) {
      super(urlSpan.getURL());
      this.context = context;
      this.appId = appId;
    }

    @Override
    public void onClick(View widget) {
      // The design is fetched again from the cache by app id at click time, not taken from the
      // dialog's arguments.
      ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
      Application application = appDesign.getApplication();
      String appName = application.getName();
      String privacyPolicyText = application.getPrivacyPolicy();
      // With no policy text, the user gets a toast naming the app instead of an empty page.
      if (Strings.isNullOrEmpty(privacyPolicyText)) {
        String notFound = context.getString(R.string.privacy_policy_not_found, appName);
        Toast.makeText(context, notFound, Toast.LENGTH_LONG).show();
      } else {
        // Transform to HTML so that lines are displayed properly.
        String privacyPolicyHtml = Html.toHtml(new SpannedString(privacyPolicyText));
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("content", privacyPolicyHtml);
        intent.putExtra("contentType", "text/html");
        context.startActivity(intent);
      }
    }
  }

  private static void updateSubscription(Context context, Subscription subscription,
      boolean userAgreed) {
    final DataCollectionChoice choice = userAgreed ?
        DataCollectionChoice.AGREED : DataCollectionChoice.DECLINED;
    ContentValues subscriptionUpdates = new ContentValues();
    // The choice is stored as its enum ordinal, so the saved value depends on the declaration
    // order of DataCollectionChoice.
    subscriptionUpdates
        .put(Columns.DATA_COLLECTION_CHOICE_COLUMN.name, Integer.valueOf(choice.ordinal()));
    subscriptionUpdates
        .put(Columns.SYNC_STATE_COLUMN.name, Long.valueOf(1L));
    SubscriptionUtil.updateSubscription(context, subscription.getSubscriptionId(),
        subscriptionUpdates, true);
  }
}
