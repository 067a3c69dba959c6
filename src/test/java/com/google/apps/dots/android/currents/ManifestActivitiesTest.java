/*
 * Launches and syncs the app, finds two synced posts by title, and maps each activity's short
 * class name to a Runnable that starts it as its real caller would. Every activity the package
 * info lists is then started, by its caller or by a bare named intent. Each start is checked to be
 * the next one Robolectric records, and the device runs until quiet. Resource and inflate errors
 * are collected so all of them show together, while any other exception fails the test at once.
 */
package com.google.apps.dots.android.currents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.InflateException;

import com.google.apps.dots.android.currents.util.CurrentsNavigator;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.CrashReportActivity;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.MagazinesOutlineModeActivity;
import com.google.apps.dots.android.dotslib.activity.MediaDrawerActivity;
import com.google.apps.dots.android.dotslib.activity.StreamingVideoPlayerActivity;
import com.google.apps.dots.android.dotslib.activity.magazines.WebPartActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.feedback.FeedbackInformation;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.protos.dots.DotsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every activity the manifest declares starts, each from the intent its caller builds (the
 * navigator's, or the same extras where a widget or dialog builds it), with the resources it asks
 * for present.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestActivitiesTest {

  @Test
  public void everyDeclaredActivityStartsWithItsResources() throws Exception {
    Device device = new Device().withAccount("manifest@example.com");
    final DotsActivity home = (DotsActivity) Screen.launchSynced(device);
    final CurrentsNavigator navigator = CurrentsDepend.currentsNavigator();
    // post returns {postId, appId}, and indexes 0 and 1 are used in that sense below.
    final String[] harbor = post(home, "Harbor reopens after storm repairs");
    final String[] video = post(home, "Video: soldering basics");
    // The post and app summary come from caches filled by the sync; the post cache takes the post
    // id, then the app id.
    final DotsShared.Post harborPost =
        DotsDepend.postResultCache().get(harbor[0], harbor[1]).getPost();
    final DotsShared.Post videoPost =
        DotsDepend.postResultCache().get(video[0], video[1]).getPost();
    final DotsShared.ApplicationSummary harborApp = DotsDepend.appSummaryCache().get(harbor[1]);
    final String appFamilyId = harborApp.getAppFamilyId();

    // How each activity's caller starts it; the others are started by name, as with no extras.
    Map<String, Runnable> callers = new HashMap<String, Runnable>();
    callers.put("currents.activity.BreakingStoryEditionActivity", () ->
        navigator.showBreakingStoryEdition(home,
            CurrentsDepend.liveContentUtil().getAppId(DotsCategory.NEWS), null));
    callers.put("currents.activity.ContentManagementActivity", () ->
        navigator.showManageContent(home, DotsCategory.NEWS));
    callers.put("currents.activity.LibraryManagementActivity", () ->
        navigator.showLibraryManagement(home, DotsCategory.NEWS));
    callers.put("currents.activity.CurrentsSettingsActivity", () -> navigator.showSettings(home));
    callers.put("currents.activity.CurrentsHelpActivity", () -> navigator.showHelp(home));
    callers.put("dotslib.activity.AccountSelectionActivity", () ->
        navigator.showAccounts(home, null));
    callers.put("dotslib.activity.EditionActivity", () -> home.startActivity(
        Navigator.makeShowPostInEditionActivityIntent(home, harbor[1], harborPost.getSectionId(),
            harbor[0], PageLocation.fromFraction(0f), false, false, false)));
    callers.put("dotslib.activity.EditionPreviewActivity", () ->
        navigator.showEditionPreview(home, appFamilyId));
    callers.put("dotslib.activity.ArticlePreviewActivity", () ->
        navigator.showPostPreview(home, harbor[0], harbor[1], false));
    callers.put("dotslib.activity.BrowserActivity", () ->
        navigator.showUrl(home, DotsDepend.urlResolver().getApiUrl() + "/tos"));
    callers.put("dotslib.activity.YoutubePlayerActivity", () -> home.startActivity(
        navigator.getShowVideoIntent(home, videoPost, videoPost.getItem(1))));
    callers.put("dotslib.activity.StreamingVideoPlayerActivity", () -> home.startActivity(
        new Intent(home, StreamingVideoPlayerActivity.class)
            .putExtra("videoUrl", DotsDepend.urlResolver().getApiUrl() + "/video.mp4")));
    // As an article's image opens the media drawer.
    callers.put("dotslib.activity.MediaDrawerActivity", () -> home.startActivity(
        new Intent(home, MediaDrawerActivity.class)
            .putExtra("fieldId", "image")
            .putExtra("offset", 0)
            .putExtra("post", harborPost.toByteArray())
            .putExtra("appName", harborApp.getTitle())
            .putExtra("appIconId", harborApp.getIconAttachmentId())
            .putExtra("restrictToSingleField", false)));
    // As a magazine page's web part and an edition's outline mode open them.
    callers.put("dotslib.activity.magazines.WebPartActivity", () -> home.startActivity(
        new Intent(home, WebPartActivity.class)
            .putExtra("appId", harbor[1])
            .putExtra("sectionId", harborPost.getSectionId())
            .putExtra("postId", harbor[0])
            .putExtra("fieldId", "body")
            .putExtra("localUrl", DotsDepend.urlResolver().getApiUrl() + "/tos")));
    callers.put("dotslib.activity.MagazinesOutlineModeActivity", () -> home.startActivity(
        new Intent(home, MagazinesOutlineModeActivity.class)
            .putExtra("appId", harbor[1])
            .putExtra("sectionId", harborPost.getSectionId())
            .putExtra("editionPositionIndex", 0)
            .putExtra("appFamilyId", appFamilyId)
            .putExtra("hasLandscape", true)
            .putExtra("hasPortrait", true)));
    callers.put("dotslib.activity.StartFeedbackActivity", () -> navigator.sendFeedback(home));
    // As CrashReportActivity.schedule has the alarm start it.
    callers.put("dotslib.activity.CrashReportActivity", () -> {
      Intent intent = new Intent(home, CrashReportActivity.class);
      // Every captured feedback entry is copied onto the intent as a string extra.
      for (Map.Entry<String, String> extra
          : FeedbackInformation.capture(home, new RuntimeException(), false).entrySet()) {
        intent.putExtra(extra.getKey(), extra.getValue());
      }
      home.startActivity(intent);
    });

    ActivityInfo[] activities = home.getPackageManager()
        .getPackageInfo(home.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
    List<String> failures = new ArrayList<String>();
    for (ActivityInfo info : activities) {
      // Names outside that prefix stay whole and so find no caller; they get a bare named intent.
      Runnable caller = callers.get(info.name.replace("com.google.apps.dots.android.", ""));
      if (caller == null) {
        home.startActivity(new Intent().setClassName(home, info.name));
      } else {
        caller.run();
      }
      // Peeking checks the recorded start is exactly this class before the device takes it off the
      // queue. A caller that starts another class fails here, and one that starts nothing fails
      // with a NullPointerException.
      assertEquals(info.name, shadowOf(home.getApplication()).peekNextStartedActivity()
          .getComponent().getClassName());
      try {
        // Only missing-resource and inflate exceptions raised while the device runs are listed.
        // The loop then goes on with whatever top is left.
        device.runUntilQuiet(10_000);
      } catch (Resources.NotFoundException | InflateException e) {
        failures.add(info.name + ": " + e);
      }
    }
    assertEquals(new ArrayList<String>(), failures);
  }

  /** The post id and app id of the synced post with the given title. */
  private static String[] post(Activity activity, String title) {
    // Expects the title to match a synced post; when titles repeat, the first row wins. The
    // finally block closes the cursor even when reading throws.
    Cursor cursor = activity.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_ID_COLUMN.name, Columns.APP_ID_COLUMN.name},
        Columns.POST_TITLE_COLUMN.name + " = ?", new String[] {title}, null);
    try {
      cursor.moveToFirst();
      return new String[] {cursor.getString(0), cursor.getString(1)};
    } finally {
      cursor.close();
    }
  }
}
