/*
 * Runs the launch sequence that subclasses share. On create it updates stored database-version
 * flags. On every start or new intent, startFlow does one of three things: it sends the user to
 * account selection, hands off to initialSync, or requests a sync, navigates to the target and
 * marks the launch complete. initialSync and navigateToTarget do nothing here and are left to
 * subclasses. findTarget turns the launching intent's URI into a TargetInfo, and the showing flag
 * limits alert dialogs to times when the activity is on screen.
 */
package com.google.apps.dots.android.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.util.ObjectId;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import java.util.regex.Pattern;

/**
 * Base class for activities that run the app's start-up flow.
 */
public abstract class StartActivity extends DotsActivity {

  /**
   * matches() needs the whole scheme to match, so only http, https, currents and magazines are
   * accepted.
   */
  private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^https?|currents|magazines");

  /**
   * True from onCreate, onResume and startFlow until onPause or onStop; read by
   * showAlertDialogAndFinish.
   */
  protected boolean showing;

  /**
   * Information about a target for the opening of the app.
   */
  public static class TargetInfo {
    /**
     * The location is where the app should open. findTarget picks it from the URI path, and
     * LOCATION_UNSPECIFIED means no location was recognized.
     */
    public static final int LOCATION_UNSPECIFIED = 0;
    public static final int LOCATION_EDITION = 1;
    public static final int LOCATION_CURRENTS_HOME = 2;
    public static final int LOCATION_MAGAZINES_HOME_CAROUSEL = 3;
    public static final int LOCATION_MAGAZINES_HOME_TITLES = 4;
    public static final int LOCATION_MAGAZINES_HOME_ISSUES = 5;
    public final String appFamilyId;
    public final String appId;
    public final String postId;
    public final int location;
    /**
     * True only when appFamilyId and postId came from the stored startup values rather than from
     * the URI.
     */
    public final boolean viaReferral;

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
      return Objects.toStringHelper(this)
          .add("appFamilyId", appFamilyId)
          .add("appId", appId)
          .add("postId", postId)
          .add("location", location)
          .add("viaReferral", viaReferral)
          .toString();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A missing version reads as 1, so a fresh install also counts as needing a wipe. firstLaunch
    // tells that case apart from an update, and only an update shows the toast. For example,
    // version 150 with firstLaunch false wipes, stores 159 and shows the toast, while version 159
    // skips the block.
    int oldDbVersion = prefs.getInt("dbCurrentVersion", 1);
    boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
    boolean dbNeedsWipe = oldDbVersion < 159;
    boolean updating = !firstLaunch && dbNeedsWipe;
    if (dbNeedsWipe) {
      // The database version has changed: force a sync and clear data tied to the old database.
      prefs.setBoolean("needsSync", true);
      prefs.setInt("dbCurrentVersion", 159);
      if (oldDbVersion < 159) {
        prefs.clearOnDbWipe();
      }
      if (updating) {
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

  protected void startFlow() {
    showing = true;
    // Account selection wins whenever no account is set or the showAccountSelection preference,
    // true by default, is still set. That path finishes this activity.
    if (getCurrentAccount() == null || prefs.getBoolean("showAccountSelection", true)) {
      selectAccountActivity();
    } else {
      // needsSync defaults to true and is set again on a database wipe, so after a wipe the flow
      // goes to initialSync instead of navigating.
      if (getNeedsSyncPref()) {
        initialSync();
      } else {
        syncUtil.requestFullSync(false, makeDefaultResultReceiver());
        navigateToTarget();
        // completeFlow runs only on this path, so the first-launch flags stay set until a start
        // that reaches navigation.
        completeFlow();
      }
    }
  }

  protected void completeFlow() {
    if (prefs.getBoolean("firstLaunch", true)) {
      Log.d("StartActivity", "FIRST_LAUNCH = false");
      prefs.setBoolean("firstLaunch", false);
    }

    if (prefs.getBoolean("firstV2Launch", true)) {
      Log.d("StartActivity", "FIRST_V2_LAUNCH = false");
      prefs.setBoolean("firstV2Launch", false);
    }
  }

  protected void selectAccountActivity() {
    // The current intent is passed to the navigator with allowAutoSignin set, and then this
    // activity finishes.
    getIntent().putExtra("allowAutoSignin", true);
    navigator.showAccounts(this, getIntent());
    finish();
  }

  protected void initialSync() {
    // Do nothing
  }

  protected void navigateToTarget() {
    // Do nothing
  }

  protected boolean getNeedsSyncPref() {
    return prefs.getBoolean("needsSync", true);
  }

  protected void showAlertDialogAndFinish(int msgId) {
    showAlertDialogAndFinish(getString(msgId), null);
  }

  protected void showAlertDialogAndFinish(String message, final Runnable onOk) {
    // Only show the dialog while the activity is showing.
    if (showing) {
      new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // onOk runs before finish. It may be null, as the resource-id overload passes.
                  if (onOk != null) {
                    onOk.run();
                  }
                  finish();
                }
              })
          .show();
    }
  }

  protected TargetInfo findTarget() {
    Intent intent = getIntent();
    if (intent != null) {
      Uri data = intent.getData();
      if (data != null) {
        String scheme = data.getScheme();
        if (scheme != null) {
          String path = data.getPath();
          // An intent with no data, scheme or path, or with any other scheme, falls through to an
          // all-null target with LOCATION_UNSPECIFIED.
          if (path != null && PROTOCOL_PATTERN.matcher(scheme).matches()) {
            String appFamilyId = null;
            String appId = null;
            String postId = null;
            // Each path segment that parses as an object id fills the slot for its type. Other
            // types and non-id segments are ignored, and a later segment of the same type replaces
            // an earlier one.
            for (String pathComp : data.getPathSegments()) {
              DotsShared.ObjectIdProto oid = ObjectId.tryParseObjectId(pathComp);
              if (oid != null) {
                switch (oid.getType()) {
                  case APPLICATION:
                    appId = pathComp;
                    break;
                  case APP_FAMILY:
                    appFamilyId = pathComp;
                    break;
                  case POST:
                    postId = pathComp;
                    break;
                }
              }
            }
            int location = TargetInfo.LOCATION_UNSPECIFIED;
            // Order matters: an edition or issue path wins over home, and the magazines home paths
            // are tested before the plain home check. For example, "/home/issues" gives
            // LOCATION_MAGAZINES_HOME_ISSUES in magazines but LOCATION_CURRENTS_HOME otherwise,
            // since it still contains "home".
            if (path.contains("/editions/") || path.contains("/issue/")) {
              location = TargetInfo.LOCATION_EDITION;
            } else if (path.contains("home/issues") && util.isMagazines()) {
              location = TargetInfo.LOCATION_MAGAZINES_HOME_ISSUES;
            } else if (path.contains("home/titles") && util.isMagazines()) {
              location = TargetInfo.LOCATION_MAGAZINES_HOME_TITLES;
            } else if (path.contains("home")) {
              if (util.isMagazines()) {
                location = TargetInfo.LOCATION_MAGAZINES_HOME_CAROUSEL;
              } else {
                location = TargetInfo.LOCATION_CURRENTS_HOME;
              }
            }

            boolean viaReferral = false;
            // On first launch, fall back to the app family and post stored at startup.
            if (appFamilyId == null && prefs.getFirstLaunch()) {
              String referrerAppFamilyId = prefs.getStartupAppFamilyId();
              if (referrerAppFamilyId != null) {
                appFamilyId = referrerAppFamilyId;
                postId = prefs.getStartupPostId();
                viaReferral = true;
              }
            }
            // Derive the app from the post; drop the post if it names no app.
            if (appId == null && postId != null) {
              appId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION);
              if (appId == null) {
                postId = null;
              }
            }
            return new TargetInfo(appFamilyId, appId, postId, location, viaReferral);
          }
        }
      }
    }
    return new TargetInfo(null, null, null, TargetInfo.LOCATION_UNSPECIFIED, false);
  }
}
