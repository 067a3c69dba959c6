/*
 * Tracks whether translating the current app is available (translateEnabled) and in progress
 * (translateActive), and mirrors both flags into the translate item of the activity's options
 * menu. setAppId and refresh load the Application from the app design cache through the activity's
 * asyncHelper, then compare its language with the cached subscription's language to choose the
 * flags. A click opens the language chooser with a start callback that marks translation active,
 * plus a ResultReceiver that reacts to the sync result. That receiver retries network errors and
 * keeps rescheduling syncs until the synced app's language matches the subscription.
 * updateTranslateUi is the one place that writes both flags, and it always finishes by rebuilding
 * the menu from them.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DefaultResultReceiver;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Manages the translate menu item on the DotsActivity.
 */
public class TranslateHandler {
  private static final Logd LOGD = Logd.get(TranslateHandler.class);
  private final DotsActivity activity;
  private boolean translateActive = false; // triggered on translating
  private boolean translateEnabled = false; // triggered on refresh
  /**
   * Set only by the delayed tip runnable in updateTranslateUi, and released by cancelAll.
   */
  private ToastTip toastTip = null;
  /**
   * Current app; receivers and delayed syncs compare against it so they can drop results for an
   * app that is no longer shown.
   */
  private String appId = null;
  /**
   * Its app stays null until an app lookup completes, so clicks made before that open nothing.
   */
  private TranslateClickHandler clickHandler = new TranslateClickHandler();

  public TranslateHandler(DotsActivity activity) {
    this.activity = activity;
  }

  public void setAppId(String appId) {
    this.appId = appId;
    // A changed app may already be mid-translation, so refresh is allowed to show the translating
    // tip.
    refresh(true);
  }

  public void cancelAll() {
    if (toastTip != null) {
      toastTip.cancel();
      toastTip = null;
    }
  }

  public void setupMenu(Menu menu) {
    LOGD.d("setupMenu");
    final MenuItem action = menu.findItem(R.id.menu_translate);
    // One shared listener, so any app set later by a lookup is what the next click uses.
    action.setOnMenuItemClickListener(clickHandler);
  }

  public void updateMenu(final Menu menu) {
    callWithAppinMainThread(appId, new DotsSimpleCallback<DotsShared.Application>() {
      @Override
      public void onResult(DotsShared.Application result) {
        clickHandler.app = result;
        updateMenu(result, menu);
      }
    });
  }

  public boolean handleClick(MenuItem item) {
    // Always reports the click as consumed, even when no app is loaded yet.
    return clickHandler.onMenuItemClick(item);
  }

  /**
   * Updates the menu item's title and whether it's visible/enabled based on {@link
   * #translateActive} and {@link #translateEnabled}. While inactive, the title names the language
   * to translate to, or the original language when translating back.
   */
  private void updateMenu(DotsShared.Application app, Menu menu) {
    LOGD.d("updateMenu");
    if (menu == null) {
      return;
    }
    MenuItem action = menu.findItem(R.id.menu_translate);
    if (action == null) {
      LOGD.d("No translate menu item found");
      return;
    }
    if (translateActive) {
      LOGD.d("Updating translate menu to active and disabled");
      action.setTitle(R.string.translate_active);
      action.setEnabled(false);
    } else {
      LOGD.d("Updating translate menu to inactive [enabled = %s]", translateEnabled);

      // Worked cases: an app that is not a translation (from UNDEFINED) is titled with the
      // preferred language; a translated app is titled with its own languageCode's language, or
      // with original_language when that code maps to UNDEFINED.
      Translation from = Translation.fromApplication(app);
      Translation to;
      if (from == Translation.UNDEFINED) {
        to = Translation.getPreferred();
      } else {
        to = Translation.fromLanguageCode(app.getLanguageCode());
      }

      if (to != Translation.UNDEFINED || from == Translation.UNDEFINED) {
        action.setTitle(StringUtil.capitalize(to.getDisplayName(activity)));
      } else {
        action.setTitle(R.string.original_language);
      }

      // Visibility and enabled state both follow translateEnabled, so an unavailable translation
      // hides the item instead of greying it out.
      action.setVisible(translateEnabled);
      action.setEnabled(translateEnabled);
    }
  }

  /**
   * Refresh the UI by examining the application for translate properties and look up the
   * subscription in the SubscriptionCache as needed to determine if translation is up-to-date.
   */
  public void refresh(final boolean showToast) {
    callWithAppinMainThread(appId, new DotsSimpleCallback<DotsShared.Application>() {
      @Override
      public void onResult(DotsShared.Application result) {
        clickHandler.app = result;
        refresh(result, showToast);
      }
    });
  }

  private void refresh(final DotsShared.Application app, final boolean showToast) {
    // The item is off when the enable_translate resource is false, when the app is null or not
    // translatable, or when it is neither translated nor in a language other than the preferred
    // one; no tip can show because active is false.
    boolean translateCapable = activity.getResources().getBoolean(R.bool.enable_translate);
    if (!translateCapable || !isTranslateable(app) || (!isTranslated(app)
        && !mayBeTranslatedByUser(app))) {
      updateTranslateUi(false, false, showToast);
      return;
    }

    DotsDepend.subscriptionCache().get(
        app.getAppFamilyId(),
        activity.asyncHelper,
        new AsyncHelperCallback<DotsShared.Library.Subscription>(activity.asyncHelper) {
          @Override
          public void onResultPosted(DotsShared.Library.Subscription sub) {
            // A subscription language that differs from the loaded app's language means a
            // translation is still pending, so the item is enabled but marked active.
            boolean matchesSub = matchesSub(sub, app);
            updateTranslateUi(true, !matchesSub, showToast);
          }
        });
  }

  private boolean matchesSub(DotsShared.Library.Subscription sub, DotsShared.Application app) {
    Translation subLanguage = Translation.fromSubscription(sub);
    Translation appLanguage = Translation.fromApplication(app);
    LOGD.d("matchesSub(%s, %s)", subLanguage, appLanguage);
    // Two UNDEFINED values count as a match, so an untranslated app with no subscription
    // translation is treated as up to date.
    return subLanguage == appLanguage;
  }

  /**
   * True if the user can translate.
   */
  private boolean isTranslateable(DotsShared.Application app) {
    return (app != null && (app.getTranslationEnabled() || app.hasTranslationCode()));
  }

  /**
   * True if the application is already translated.
   */
  private boolean isTranslated(DotsShared.Application app) {
    return app != null && Translation.fromApplication(app) != Translation.UNDEFINED;
  }

  /**
   * True if the user is able to translate the application.
   */
  private boolean mayBeTranslatedByUser(DotsShared.Application app) {
    // The language comparison is what lets a user translate an edition already in their preferred
    // language: they can't.
    return (app != null && isTranslateable(app)
        && Translation.fromLanguageCode(app.getLanguageCode()) != Translation.getPreferred());
  }

  /**
   * A ResultReceiver to handle the callback from SyncUtil. It gives hints to the user of why the
   * translation did not sync, and retries on network timeouts.
   */
  private ResultReceiver translateSyncReceiver(
      final String appFamilyId,
      final String appId,
      final int numTimeoutRetriesRemaining) {
    return new DefaultResultReceiver(activity) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        LOGD.d("TranslateSyncReceiver#onReceiveResult");
        // Ignores results for an app the user has since left, so that app's sync can't change the
        // current menu.
        if (!Objects.equal(appId, TranslateHandler.this.appId)) {
          return;
        }
        // If DefaultResultReceiver handles the code itself, the item goes back to enabled and
        // inactive and no further handling runs here.
        if (processResult(resultCode)) {
          LOGD.d("result handled by superclass; cancelling");
          updateTranslateUi(true, false, false);
          return;
        }
        switch (resultCode) {
          case DotsSyncService.RESULT_SUCCESS:
            // Returns early because onTranslateSyncSuccess sets the UI flags itself.
            onTranslateSyncSuccess(appFamilyId, appId);
            return;
          case DotsSyncService.RESULT_OFFLINE:
            Toast.makeText(activity, R.string.please_wait_to_translate_offline, Toast.LENGTH_LONG)
                .show();
            break;
          case DotsSyncService.RESULT_NETWORK_ERROR:
            // The click starts with 3, so the chain is 3, 2, 1, 0: up to three retries 5 seconds
            // apart, and the fourth network error shows the toast.
            if (numTimeoutRetriesRemaining > 0) {
              performTranslateSyncLater(appFamilyId, appId, 5, numTimeoutRetriesRemaining - 1);
            } else {
              Toast.makeText(activity, R.string.please_wait_to_translate_network, Toast.LENGTH_LONG)
                  .show();
            }
            break;
          default:
            // Let error pass without explanation.
        }
        // Offline, network-error and unknown codes all end inactive; even while a retry is
        // scheduled the item is usable again in the meantime.
        updateTranslateUi(true, false, false);
      }
    };
  }

  private void onTranslateSyncSuccess(String appFamilyId, String appId) {
    LOGD.d("onTranslateSyncSuccess");
    DotsShared.Library.Subscription sub = DotsDepend.subscriptionCache().get(appFamilyId);
    DotsShared.ApplicationDesign appDesign =
        DotsDepend.appDesignCache().get(Strings.nullToEmpty(appId));
    // With no cached design nothing changes, and the flags keep whatever state they had.
    if (appDesign != null) {
      DotsShared.Application app = appDesign.getApplication();
      if (!matchesSub(sub, app)) {
        LOGD.d("subs don't match, scheduling sync in 30 seconds");
        Toast.makeText(activity, R.string.creating_new_translation, Toast.LENGTH_LONG).show();
        // A mismatch after a successful sync means the translated edition isn't ready yet. The
        // item stays active and another sync runs in 30 seconds with a fresh budget of 3 network
        // retries. This repeats until the languages match or the scheduled sync is skipped.
        updateTranslateUi(true, true, false);
        performTranslateSyncLater(appFamilyId, appId, 30, 3);
      } else {
        boolean translateEnabled = isTranslated(app) || mayBeTranslatedByUser(app);
        updateTranslateUi(translateEnabled, false, false);
      }
    }
  }

  private void performTranslateSyncLater(final String appFamilyId, final String appId,
      int delayInSeconds, final int numTimeoutRetriesRemaining) {
    activity.asyncHelper.postDelayed(new Runnable() {
      @Override
      public void run() {
        LOGD.d("sync scheduler woke up");
        // The sync is skipped, and not rescheduled, if the window has lost focus or the app has
        // changed; a null current appId never matches.
        if (activity.hasWindowFocus()
            && Strings.nullToEmpty(TranslateHandler.this.appId).equals(appId)) {
          LOGD.d("requesting edition content sync");
          activity.getSyncUtil().requestEditionContentSync(
              appId,
              false,
              translateSyncReceiver(appFamilyId, appId, numTimeoutRetriesRemaining));
        }
      }
    }, delayInSeconds * 1000);
  }

  private Runnable onTranslateStartCallback() {
    return new Runnable() {
      @Override
      public void run() {
        // Marks translation active once the user has picked a language, without the tip.
        updateTranslateUi(true, true, false);
      }
    };
  }

  /**
   * Updates the UI to reflect the current state according to {@code translateEnabled} and
   * {@code translateActive}. When {@code showToast} is true and translation is active, also shows
   * the translating_edition tip.
   */
  private void updateTranslateUi(boolean enabled, boolean active, final boolean showToast) {
    translateEnabled = enabled;
    translateActive = active;
    // -1 means no message; only the active state sets one, so a tip appears only while
    // translating.
    int message = -1;
    if (translateActive) {
      LOGD.d("Setting translate to active and disabled");
      message = R.string.translating_edition;
    } else {
      LOGD.d("Setting translate to inactive [enabled = %s]", enabled);
    }

    if (showToast && message >= 0) {
      final int i = message;
      // The tip shows one second later and only if the window still has focus then; it is kept in
      // toastTip so cancelAll can dismiss it.
      activity.asyncHelper.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (activity.hasWindowFocus()) {
            toastTip = new ToastTip(activity);
            toastTip.setText(i);
            toastTip.setDuration(10);
            toastTip.showAbove(null);
          }
        }
      }, 1000);
    }
    // The menu may be null here; updateMenu returns early in that case.
    updateMenu(activity.getOptionsMenu());
  }

  private void callWithAppinMainThread(String appId,
      final DotsSimpleCallback<DotsShared.Application> callback) {
    // Null or fake IDs answer null at once and synchronously, and the null checks downstream then
    // treat the app as not translatable.
    if (ObjectId.isNullOrFakeAppId(appId)) {
      callback.onResult(null);
    } else {
      DotsDepend.appDesignCache().get(appId, activity.asyncHelper,
          new AsyncHelperCallback<DotsShared.ApplicationDesign>(activity.asyncHelper) {
            @Override
            public void onResultPosted(DotsShared.ApplicationDesign appDesign) {
              // A missing design is passed on as a null app, not as an error.
              callback.onResult(appDesign == null ? null : appDesign.getApplication());
            }
          });
    }
  }

  private class TranslateClickHandler implements MenuItem.OnMenuItemClickListener {
    public DotsShared.Application app = null;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
      if (app != null) {
        // Each chooser launch starts with 3 network-timeout retries.
        activity.getNavigator().showLanguageChooser(activity, app, onTranslateStartCallback(),
            translateSyncReceiver(app.getAppFamilyId(), app.getAppId(), 3));
      }
      return true;
    }
  }
}
