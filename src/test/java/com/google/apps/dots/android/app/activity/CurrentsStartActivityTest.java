/*
 * Each test builds a fresh Device with its own account, usually launches it so sign-in and sync
 * have run, then starts an intent and checks which activity ends up on top and with which extras.
 * link builds share URLs from protobuf ids encoded by encode and resolves them through the package
 * manager, so the app's intent filters are exercised. The widget test skips the launch and instead
 * clicks the widget's empty view while signed out, then runs the device until it goes quiet.
 */
package com.google.apps.dots.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.app.appwidget.PostListAppWidgetProvider;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.TestCurrentsApplication;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.currents.home.CurrentsHomeState;
import com.google.apps.dots.android.dotslib.activity.ArticlePreviewActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.activity.EditionPreviewActivity;
import com.google.protos.dots.DotsShared.ObjectIdProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start activity's routes after sign-in and the first sync: deep links to posts and editions
 * (ids as the content server stand-in makes them), and the post-list widget's sign-in.
 * daily-news is in a new account's library, weekend-sports is not.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentsStartActivityTest {

  @Test
  public void postLinkOpensStoredPostInItsEdition() {
    Device device = new Device().withAccount("stored@example.com");
    // Launching first completes sign-in and sync before the link is started.
    device.launch();

    String postId = postId("daily-news", "city", "budget-vote");
    Activity top = device.start(link("daily-news", postId));

    assertEquals(EditionActivity.class, top.getClass());
    // The started activity must carry the same encoded post id that went into the link path.
    assertEquals(postId, top.getIntent().getStringExtra("postId"));
  }

  @Test
  public void postLinkPreviewsPostNotStored() {
    Device device = new Device().withAccount("preview@example.com");
    device.launch();

    String postId = postId("weekend-sports", "results", "cup-final");
    Activity top = device.start(link("weekend-sports", postId));

    assertEquals(ArticlePreviewActivity.class, top.getClass());
    assertEquals(postId, top.getIntent().getStringExtra("postId"));
  }

  @Test
  public void editionLinkOpensEditionInLibraryElsePreview() {
    Device device = new Device().withAccount("edition@example.com");
    device.launch();

    // The app shows an edition in home, on that edition's page.
    Activity top = device.start(link("daily-news"));
    assertEquals(CurrentsHomeActivity.class, top.getClass());
    CurrentsHomeState state = top.getIntent().getParcelableExtra("state");
    // appId is compared with the encoded application id, whose parent is the family id that the
    // link carries.
    assertEquals(encode(appProto("daily-news")), state.appId);

    top = device.start(link("weekend-sports"));
    assertEquals(EditionPreviewActivity.class, top.getClass());
    // The preview instead gets the family id, in the same encoding as in the link.
    assertEquals(encode(familyProto("weekend-sports")), top.getIntent().getStringExtra("appFamilyId"));
  }

  @Test
  public void widgetSignInSyncsAndRefreshesWidgetWithoutHome() {
    Device device = new Device().withAccount("widget@example.com");
    // The shadow manager lets the test create a widget and inspect its views without a launcher.
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(
        RuntimeEnvironment.getApplication()));
    int widgetId = widgets.createWidget(PostListAppWidgetProvider.class, R.layout.postlist);

    // Signed out, the widget's empty view starts the sign-in.
    widgets.getViewFor(widgetId).findViewById(R.id.empty_view).performClick();
    // No launch here: the click alone must carry sign-in and sync, and the top activity is
    // whatever remains once the device goes quiet.
    Activity top = device.runUntilQuiet(30_000);

    assertEquals(CurrentsStartActivity.class, top.getClass());
    // The start activity finishing, with home never shown on top, is how the test checks that a
    // widget sign-in skips home.
    assertTrue(top.isFinishing());
    assertEquals(TestCurrentsApplication.server().account("widget@example.com").subscriptions(),
        Screen.subscriptions());
    TextView emptyText = widgets.getViewFor(widgetId).findViewById(R.id.widget_empty_text);
    assertEquals(top.getString(R.string.widget_loading), emptyText.getText().toString());
  }

  /** A share link to an edition, or to a post of it, resolved to the activity that takes it. */
  private static Intent link(String edition, String... postId) {
    // Example: link("daily-news", ID) gives /producer/editions/FAMILY/daily-news/ID/title, where
    // FAMILY is the encoded family id; each further post id appends another id and title segment.
    String path = "/producer/editions/" + encode(familyProto(edition)) + "/" + edition;
    for (String id : postId) {
      path += "/" + id + "/title";
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example.com" + path))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // resolveActivity returns null when no intent filter takes the link, so the test then fails
    // here when info is read.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(intent, 0);
    // Naming the resolved class makes the intent explicit, so device.start opens exactly that
    // activity.
    return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
  }

  private static ObjectIdProto familyProto(String edition) {
    return ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APP_FAMILY).setId(edition).build();
  }

  private static ObjectIdProto appProto(String edition) {
    // An application id has as parent the family id of the same name; a post id in turn nests a
    // section inside the application.
    return ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APPLICATION)
        .setParentId(familyProto(edition)).setId(edition).build();
  }

  private static String postId(String edition, String section, String post) {
    ObjectIdProto sectionProto = ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.SECTION)
        .setParentId(appProto(edition)).setId(section).build();
    return encode(ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.POST)
        .setParentId(sectionProto).setId(post).build());
  }

  private static String encode(ObjectIdProto id) {
    // URL-safe, unwrapped and unpadded, so the encoded id can go into a URL path segment without
    // escaping.
    return Base64.encodeToString(id.toByteArray(),
        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
}
