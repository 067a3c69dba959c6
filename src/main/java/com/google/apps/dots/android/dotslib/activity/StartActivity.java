/*
 * Runs the app's entry flow. onCreate records database-upgrade state in prefs. Then onStart and
 * onNewIntent call startFlow, which goes one of three ways: it opens account selection, runs a
 * blocking library sync behind a spinner, or starts a background full sync and navigates to a
 * target parsed from the launching intent's URI. findTarget turns the URI into a TargetInfo, and
 * the navigation code maps that to a screen and, on most paths, finishes. The showing flag is
 * shared by the lifecycle callbacks, the sync receiver and the alert helper, so results that
 * arrive while the activity is not in the foreground are ignored.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.MoreObjects;
import com.google.protos.dots.DotsShared;

import java.util.regex.Pattern;

/**
 * Entry activity. Its responsibilities are:
 * <ul>
 * <li>Show the account selection screen</li>
 * <li>Run the initial sync</li>
 * <li>Show home (optionally navigating to a specific edition, post, etc.)</li>
 * <li>Parse and handle deep links</li>
 * </ul>
 */
public abstract class StartActivity extends DotsActivity {

  private static final Logd LOGD = Logd.get(StartActivity.class);
  /**
   * Used with matches(), so the whole scheme must be http, https, currents or magazines; a scheme
   * such as "ftp" or "httpx" fails.
   */
  private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^https?|currents|magazines");

  /**
   * Created lazily by initialSync and dismissed and cleared by the first sync result that is
   * handled, so calling initialSync again while a sync is pending does not stack a second dialog.
   */
  private ProgressDialog progressDialog;
  /**
   * Set to true on create, resume and startFlow, and to false on pause and stop; sync results and
   * alert dialogs act only while it is true.
   */
  protected boolean showing;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // A missing value defaults to 1, so a fresh install also counts as an upgrade and gets
    // needsSync set.
    int dbCurrentVersion = prefs.getInt("dbCurrentVersion", 1);
    boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
    boolean isUpgrade = dbCurrentVersion < DotsDatabase.DB_VERSION;
    // The toast is for existing installs being upgraded; a fresh install also starts below
    // DB_VERSION but shows no toast.
    boolean showUpgradeToast = !firstLaunch && isUpgrade;
    if (isUpgrade) {
      // needsSync makes startFlow run the blocking initial sync. Storing DB_VERSION means this
      // branch runs once per version bump.
      prefs.setBoolean("needsSync", true);
      prefs.setInt("dbCurrentVersion", DotsDatabase.DB_VERSION);

      // Only installs whose stored version is below 166 also have their prefs cleared; for
      // example, a stored 150 is cleared and a stored 170 is not.
      if (dbCurrentVersion < 166) {
        prefs.clearOnDbWipe();
      }

      if (showUpgradeToast) {
        Toast.makeText(this, R.string.updating_app, Toast.LENGTH_SHORT).show();
      }
    }

    showing = true;
    prefs.setBoolean("hasAppLaunched", true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    startFlow();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    startFlow();
  }

  @Override
  public void onResume() {
    super.onResume();
    showing = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    showing = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    showing = false;
  }

  /**
   * The checks run in order: no account or the showAccountSelection pref (default true) leads to
   * account selection; otherwise needsSync leads to the initial sync; otherwise a background sync
   * is started and the user goes straight to the target.
   */
  protected void startFlow() {
    showing = true;
    if (getCurrentAccount() == null || prefs.getBoolean("showAccountSelection", true)) {
      selectAccountActivity();
    } else {
      // For sync to work, we need to have already selected an account.
      if (getNeedsSyncPref()) {
        // account is selected, continue initial sync
        initialSync();
      } else {
        syncUtil.requestFullSync(false, makeDefaultResultReceiver());
        // Navigation runs before completeFlow so that findTarget still sees the first launch and
        // can fall back to the stored startup referral ids.
        navigateToTarget();
        completeFlow();
      }
    }
  }

  protected void completeFlow() {
    // Each flag is written only while it is still true, so after the first completed flow these
    // writes are skipped.
    if (prefs.getBoolean("firstLaunch", true)) {
      Log.d("StartActivity", "FIRST_LAUNCH = false");
      prefs.setBoolean("firstLaunch", false);
    }

    if (prefs.getBoolean("firstV2Launch", true)) {
      Log.d("StartActivity", "FIRST_V2_LAUNCH = false");
      prefs.setBoolean("firstV2Launch", false);
    }
  }

  /**
   * Shows the account selection screen and finishes this activity.
   */
  protected void selectAccountActivity() {
    // The flag is added to this activity's own intent, which is then forwarded with any deep-link
    // data it carries.
    getIntent().putExtra("allowAutoSignin", true);
    navigator.showAccounts(this, getIntent());
    finish();
  }

  protected void initialSync() {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.authenticating));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
    // The sync is requested again even when a dialog from an earlier call is still showing.
    startInitialSync();
  }

  protected void navigateToTarget() {
    TargetInfo targetInfo = findTarget();
    LOGD.d("Found target %s", targetInfo);
    navigateToTarget(targetInfo);
  }

  protected void navigateToTarget(TargetInfo target) {
    navigateToTargetMagazinesAndFinish(target);
  }

  /**
   * The magazines locations are checked before appId. LOCATION_EDITION, LOCATION_CURRENTS_HOME and
   * LOCATION_UNSPECIFIED fall through to the appId check and go to home when there is no app id.
   * The default findTarget never returns null, so the null branch covers only overrides.
   */
  private void navigateToTargetMagazinesAndFinish(TargetInfo target) {
    if (target == null) {
      navigator.showHome(this);
    } else if (target.location == TargetInfo.LOCATION_MAGAZINES_HOME_CAROUSEL) {
      navigator.showMagazinesHomeCarousel(this, target.appId, false);
    } else if (target.location == TargetInfo.LOCATION_MAGAZINES_HOME_TITLES) {
      navigator.showMagazinesHomeTitles(this);
    } else if (target.location == TargetInfo.LOCATION_MAGAZINES_HOME_ISSUES) {
      navigator.showMagazinesHomeIssues(this, target.appFamilyId);
    } else if (target.appId != null) {
      SyncManager.AppSyncState state = DotsDepend.syncManager().getAppSyncState(target.appId);
      // Progress is in thousandths, so 1000 means fully synced; at 999 the user goes to the
      // magazines home instead.
      if (state.progressPermille >= 1000) {
        // Fully synced: open the app directly without finishing here
        MagazinesHomeActivity.navigateToApp(this, target.appId, true);
        return;
      } else {
        // When the app is not fully synced, the user goes to the carousel focused on the app if
        // recents are shown, or else to the issue list of the app family found from the app id.
        if (prefs.getMagazinesHomeShowRecent()) {
          navigator.showMagazinesHomeCarousel(this, target.appId, false);
        } else {
          navigator.showMagazinesHomeIssues(this,
              ObjectId.findIdOfType(target.appId, DotsShared.ObjectIdProto.Type.APP_FAMILY));
        }
      }
    } else {
      navigator.showHome(this);
    }
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request and result codes are ignored; any returning result sends the user home and
    // closes this activity.
    navigator.showHome(this);
    finish();
  }

  protected boolean getNeedsSyncPref() {
    // Defaults to true, so when the pref has never been written the initial sync runs.
    return prefs.getBoolean("needsSync", true);
  }

  protected void showAlertDialogAndFinish(int messageId) {
    showAlertDialogAndFinish(getString(messageId), null);
  }

  protected void showAlertDialogAndFinish(String message, final Runnable onOk) {
    // When the activity is not showing, nothing happens: no dialog appears and the activity is not
    // finished. onOk runs before finish.
    if (showing) {
      new AlertDialog.Builder(this).setMessage(message)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (onOk != null) {
                onOk.run();
              }
              finish();
            }
          }).show();
    }
  }

  private void startInitialSync() {
    final StartActivity activity = this;
    // new Handler() binds to the calling thread's looper, so results are delivered on that thread,
    // here the one that ran startFlow.
    ResultReceiver receiver = new ResultReceiver(new Handler()) {
      @Override
      protected void onReceiveResult(int code, Bundle result) {
        // A result that arrives while the activity is not showing is dropped and the spinner is
        // left in place. The next onStart reruns startFlow, which reuses that non-null dialog.
        if (showing) {
          if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
          switch (code) {
            case DotsSyncService.RESULT_SUCCESS:
              // After success, a background full sync starts, and a new start activity is launched
              // with the same intent so the flow runs again for the same deep link.
              syncUtil.requestFullSync(false, makeDefaultResultReceiver());
              navigator.showStartActivity(activity, getIntent());
              break;
            case DotsSyncService.RESULT_OFFLINE:
              showAlertDialogAndFinish(ResourceResolver.getStartOffline());
              break;
            case DotsSyncService.RESULT_CANCELLED:
              // Launch a new start activity, which re-triggers the sync
              navigator.showStartActivity(activity, getIntent());
              break;
            case DotsSyncService.RESULT_FORBIDDEN:
              // Display a dialog, then show the account selection screen
              final String currentAccountName =
                  prefs.getAccount() != null ? prefs.getAccount().name : "";
              final String message =
                  activity.getString(R.string.initial_sync_forbidden, currentAccountName);
              showAlertDialogAndFinish(message, new Runnable() {
                @Override
                public void run() {
                  navigator.showAccounts(activity, getIntent());
                }
              });
              break;
            case DotsSyncService.RESULT_NO_SPACE:
            case DotsSyncService.RESULT_LOW_SPACE:
              showAlertDialogAndFinish(R.string.nospace_error);
              break;
            case DotsSyncService.RESULT_AUTH_ERROR:
              // An auth error goes straight to account selection, with no alert.
              selectAccountActivity();
              break;
            case DotsSyncService.RESULT_NETWORK_ERROR:
              showAlertDialogAndFinish(ResourceResolver.getStartNetworkError());
              break;
            default:
              showAlertDialogAndFinish(R.string.initial_sync_unknown_error);
              break;
          }
        }
      }
    };

    // Kicks off the library sync; its outcome comes back only through the receiver above.
    syncUtil.requestLibrarySync(receiver);
  }

  /**
   * @see TargetInfo
   */
  protected TargetInfo findTarget() {
    Intent intent = getIntent();
    // When the intent, URI, scheme or path is missing, or the scheme fails the pattern, the code
    // falls through to the empty unspecified target at the end.
    if (intent != null) {
      Uri uri = intent.getData();
      if (uri != null) {
        String scheme = uri.getScheme();
        if (scheme != null) {
          String path = uri.getPath();
          if (path != null && PROTOCOL_PATTERN.matcher(scheme).matches()) {

            String appFamilyId = null;
            String appId = null;
            String postId = null;
            // Each path segment is tried as an object id. A later segment of the same type
            // overwrites an earlier one, and segments that don't parse are skipped.
            for (String segment : uri.getPathSegments()) {
              DotsShared.ObjectIdProto objectIdProto = ObjectId.tryParseObjectId(segment);
              if (objectIdProto != null) {
                switch (objectIdProto.getType()) {
                  case APP_FAMILY:
                    appFamilyId = segment;
                    break;
                  case APPLICATION:
                    appId = segment;
                    break;
                  case POST:
                    postId = segment;
                    break;
                  default:
                    // Ignore other IDs.
                }
              }
            }

            // Order matters: edition paths win first, and "home/issues" and "home/titles" are
            // tested before the bare "home" that both contain. For example, "/home/issues" in
            // magazines gives the issues location, while outside magazines it falls through to the
            // CURRENTS_HOME location.
            int location = TargetInfo.LOCATION_UNSPECIFIED;
            // Both "/editions/" and "/issue/" paths point to an edition.
            if (path.contains("/editions/") || path.contains("/issue/")) {
              location = TargetInfo.LOCATION_EDITION;
            } else if (path.contains("home/issues") && DotsDepend.isMagazines()) {
              location = TargetInfo.LOCATION_MAGAZINES_HOME_ISSUES;
            } else if (path.contains("home/titles") && DotsDepend.isMagazines()) {
              location = TargetInfo.LOCATION_MAGAZINES_HOME_TITLES;
            } else if (path.contains("home")) {
              if (DotsDepend.isMagazines()) {
                location = TargetInfo.LOCATION_MAGAZINES_HOME_CAROUSEL;
              } else {
                location = TargetInfo.LOCATION_CURRENTS_HOME;
              }
            }

            // If we have no app family and this is the application's first launch, then we
            // navigate based on the stored startup* values.
            boolean viaReferral = false;
            if (appFamilyId == null && prefs.getFirstLaunch()) {
              String startupAppFamilyId = prefs.getStartupAppFamilyId();
              if (startupAppFamilyId != null) {
                appFamilyId = startupAppFamilyId;
                // The stored startup post id replaces any post id parsed from the link, even when
                // the stored value is null.
                postId = prefs.getStartupPostId();
                viaReferral = true;
              }
            }

            if (appId == null && postId != null) {
              appId =
                  ObjectId.findIdOfType(postId,
                      DotsShared.ObjectIdProto.Type.APPLICATION);
              // Drop a post id whose application id can't be found
              if (appId == null) {
                postId = null;
              }
            }

            // Any of the ids may be null here, but a non-null postId always comes with a non-null
            // appId.
            return new TargetInfo(appFamilyId, appId, postId, location, viaReferral);
          }
        }
      }
    }
    // Returned whenever the intent carries no usable link, so callers always get a TargetInfo and
    // never null.
    return new TargetInfo(null, null, null, TargetInfo.LOCATION_UNSPECIFIED, false);
  }

  /**
   * Encapsulates the deep linking nav request.
   */
  public static class TargetInfo {

    /**
     * Set by findTarget from path substrings. Navigation handles the three magazines-home values
     * explicitly and routes the rest by appId.
     */
    public static final int LOCATION_UNSPECIFIED = 0;
    public static final int LOCATION_EDITION = 1;
    public static final int LOCATION_CURRENTS_HOME = 2;
    public static final int LOCATION_MAGAZINES_HOME_CAROUSEL = 3;
    public static final int LOCATION_MAGAZINES_HOME_TITLES = 4;
    public static final int LOCATION_MAGAZINES_HOME_ISSUES = 5;

    /**
     * For targets built by findTarget, postId is non-null only when appId is non-null.
     */
    public final String appFamilyId, appId, postId;
    public final int location;
    public final boolean viaReferral;

    /**
     * @param viaReferral Was this target info gathered from the startup referral IDs?
     */
    private TargetInfo(String appFamilyId, String appId, String postId, int location,
        boolean viaReferral) {
      this.appFamilyId = appFamilyId;
      this.appId = appId;
      this.postId = postId;
      this.location = location;
      this.viaReferral = viaReferral;
    }

    @Override
    public String toString() {
      // Used by the debug log in navigateToTarget to print the parsed target.
      return MoreObjects.toStringHelper(this)
          .add("appFamilyId", appFamilyId)
          .add("appId", appId)
          .add("postId", postId)
          .add("location", location)
          .add("viaReferral", viaReferral)
          .toString();
    }
  }
}
