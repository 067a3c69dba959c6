/*
 * Decides whether an app's data-collection consent dialog is needed, shows it, and reports the
 * outcome to a callback as a Result pairing the policy with a Choice. showIfNecessary compares the
 * app's policy with the subscription's stored choice and checks that the device is online,
 * reporting NOT_SHOWN when it skips. show builds the message from the account and app names, swaps
 * its first link for a CustomURLSpan that opens the app's privacy policy, and wires the Yes and No
 * buttons. Both buttons store the choice through updateSubscription. A shared flag makes the
 * dismiss listener report USER_DISMISSED only when no button was pressed.
 */
package com.google.apps.dots.android.app.widget;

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

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.BrowserActivity;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsSimpleCallback;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.provider.database.Columns;
import com.google.apps.dots.android.app.util.SubscriptionUtil;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Display a data collection request dialog with appropriate content and respond to the result.
 */
public class DataCollectionDialog {
  /**
   * NOT_SHOWN means the dialog was skipped; the other three values tell how the user left the
   * dialog.
   */
  public enum Choice {
    NOT_SHOWN,
    USER_AGREE,
    USER_DECLINE,
    USER_DISMISSED
  }

  /**
   * Carries the policy that was checked, so callers can tell an opt-in outcome from a required
   * one.
   */
  public static class Result {
    public final DotsShared.Application.DataCollectionPolicy policy;
    public final Choice choice;

    public Result(DotsShared.Application.DataCollectionPolicy policy, Choice choice) {
      this.policy = policy;
      this.choice = choice;
    }
  }

  /**
   * If a data-collection dialog should be shown given the data-collection policy and user choice,
   * will create and display a modal dialog. Fires callback with the appropriate
   * {@link Result}.
   *
   * @param activity Current activity (used as context).
   * @param applicationDesign Application design for the current app or null.
   * @param subscription Subscription for the current app or null.
   * @param onDismiss Callback that receives the result.
   * @return {@link AlertDialog} that was displayed, or null if none was shown.
   */
  public static Dialog showIfNecessary(final DotsActivity activity,
      final DotsShared.ApplicationDesign applicationDesign,
      final DotsShared.Library.Subscription subscription,
      final DotsSimpleCallback<Result> onDismiss) {
    // A missing subscription or design returns null without calling onDismiss at all, unlike the
    // NOT_SHOWN path below.
    if (subscription == null) {
      return null;
    }

    if (applicationDesign == null) {
      return null;
    }

    DotsShared.Application app = applicationDesign.getApplication();
    final DotsShared.Application.DataCollectionPolicy policy = app.getDataCollectionPolicy();
    DotsShared.DataCollectionChoice userChoice = subscription.getDataCollectionChoice();
    boolean showDialog;
    // OPT_IN asks only once, while the choice is NOT_ASKED. REQUIRED asks again until the user has
    // AGREED, so a past DECLINED is asked again. Any other policy never shows the dialog.
    switch (policy) {
      case OPT_IN:
        showDialog = userChoice.equals(DotsShared.DataCollectionChoice.NOT_ASKED);
        break;
      case REQUIRED:
        showDialog = !userChoice.equals(DotsShared.DataCollectionChoice.AGREED);
        break;
      default:
        showDialog = false;
    }
    // An offline device never sees the dialog, even when the policy calls for it.
    showDialog = showDialog && activity.isDeviceOnline();

    if (!showDialog) {
      // The callback fires synchronously, before null is returned.
      onDismiss.onResult(new Result(policy, Choice.NOT_SHOWN));
      return null;
    }

    return show(activity, app, policy, subscription, onDismiss);
  }

  private static Dialog show(final Context context, DotsShared.Application app,
      final DotsShared.Application.DataCollectionPolicy policy,
      final DotsShared.Library.Subscription subscription,
      final DotsSimpleCallback<Result> onDismiss) {
    int bodyMessage;
    // REQUIRED uses its own text; OPT_IN and any other policy share the opt-in text.
    switch (policy) {
      case REQUIRED:
        bodyMessage = R.string.data_collection_required_message;
        break;
      case OPT_IN:
      default:
        bodyMessage = R.string.data_collection_opt_in_message;
        break;
    }

    final String appId = app.getAppId();
    final String appName = app.getName();
    LocalPreferences prefs = DotsDepend.getInstance(LocalPreferences.class);
    Account account = prefs.getAccount();
    // The string resource is formatted with the account name (empty when there is no account) and
    // the app name, then parsed as HTML into spans.
    CharSequence message = Html.fromHtml(context.getString(
      bodyMessage, account == null ? "" : account.name, appName));

    SpannableString spannableMessage = new SpannableString(message);
    // The parsed message must contain at least one link, because replacePlaceholderLink reads the
    // first link span unconditionally.
    replacePlaceholderLink(context, spannableMessage, appId);

    // Tracks whether a button was clicked, so the dismiss listener doesn't report the result again.
    final boolean[] userClickedButton = new boolean[1];

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(R.string.data_collection_title)
        .setMessage(spannableMessage)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Setting the flag lets the dismiss listener, which also runs after a button closes
            // the dialog, skip a second report.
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
        });

    // Dismissing without clicking a button reports USER_DISMISSED.
    final AlertDialog dialog = builder.create();
    // Covers ways of closing without a button, such as back or an outside tap. Since button
    // presses also dismiss, the flag check is what prevents a duplicate result.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!userClickedButton[0]) {
          onDismiss.onResult(new Result(policy, Choice.USER_DISMISSED));
        }
      }
    });

    // Make the link in the message clickable.
    dialog.show();
    // The lookup happens after show() because the dialog's message view is only built once it is
    // shown.
    TextView messageTextView = (TextView) dialog.findViewById(android.R.id.message);
    messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

    return dialog;
  }

  /**
   * Replaces the first link with a CustomURLSpan over the same range with the same flags, keeping
   * the original URL.
   */
  private static void replacePlaceholderLink(Context context, SpannableString message, String appId) {
    // Locate the URL span and replace with a custom URL span that intercepts our linking.
    URLSpan[] spans = message.getSpans(0, message.length(), URLSpan.class);
    // An empty span array throws here, so the message text must hold a link.
    URLSpan link = spans[0];
    int start = message.getSpanStart(link);
    int end = message.getSpanEnd(link);
    int flags = message.getSpanFlags(link);
    message.removeSpan(link);
    message.setSpan(new CustomURLSpan(context, link, appId), start, end, flags);
  }

  /**
   * Overrides the link click so it opens the app's privacy policy instead of following the URL.
   */
  private static class CustomURLSpan extends URLSpan {
    private final Context context;
    private final String appId;

    public CustomURLSpan(Context context, URLSpan span, String appId) {
      super(span.getURL());
      this.context = context;
      this.appId = appId;
    }

    @Override
    public void onClick(View view) {
      // The app design is read from the cache when the link is clicked, not when the dialog is
      // built.
      DotsShared.ApplicationDesign appDesign = ApplicationDesignCache.getSingleton().get(appId);
      DotsShared.Application application = appDesign.getApplication();
      String appName = application.getName();
      String privacyPolicy = application.getPrivacyPolicy();
      // A null or empty policy shows a toast naming the app instead of opening the browser.
      if (Strings.isNullOrEmpty(privacyPolicy)) {
        String errorMessage = context.getString(R.string.privacy_policy_not_found, appName);
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      } else {
        // Convert the string to HTML for rendering in the browser.
        privacyPolicy = Html.toHtml(new SpannedString(privacyPolicy));
        // The policy text is passed inline to the in-app browser as HTML content.
        Intent i = new Intent(context, BrowserActivity.class);
        i.putExtra("content", privacyPolicy);
        i.putExtra("contentType", "text/html");
        context.startActivity(i);
      }
    }
  }

  private static void updateSubscription(Context context, DotsShared.Library.Subscription subscription,
      boolean userAgreed) {
    // The choice is stored by its enum ordinal in the subscription's data-collection column.
    DotsShared.DataCollectionChoice dataCollectionChoice = userAgreed
        ? DotsShared.DataCollectionChoice.AGREED
        : DotsShared.DataCollectionChoice.DECLINED;
    ContentValues values = new ContentValues();
    values.put(Columns.DATA_COLLECTION_CHOICE_COLUMN.name, dataCollectionChoice.ordinal());
    // Writes 1 into the sync-state column alongside the choice, in the same update.
    values.put(Columns.SYNC_STATE_COLUMN.name, 1L);
    SubscriptionUtil.updateSubscription(
        context, subscription.getSubscriptionId(), values, true);

  }
}
