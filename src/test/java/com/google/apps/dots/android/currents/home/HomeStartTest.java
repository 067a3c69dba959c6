/*
 * Both tests sync an account, leave the app with pressHome, and then start it again from outside:
 * first through a browsable view link that carries an encoded edition id, then through
 * SingleEditionStartActivity. Each waits for a post title of the named edition, saves a screenshot
 * under target, and checks that the activity showing that post is a CurrentsHomeActivity that also
 * shows the edition's name.
 */
package com.google.apps.dots.android.currents.home;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.apps.dots.android.app.activity.SingleEditionStartActivity;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.protos.dots.DotsShared.ObjectIdProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts that name an edition open a new home screen on that edition, not on its first page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStartTest {

  @Test
  public void editionLinkOpensANewHomeOnThatEdition() throws Exception {
    Device device = new Device().withAccount("link@example.com");
    Screen.launchSynced(device);
    device.pressHome();

    ObjectIdProto family = ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APP_FAMILY)
        .setId("tech-review").build();
    // The path segment is the ObjectIdProto's bytes in URL-safe Base64 with no line wrapping and
    // no padding, so it holds no '+', '/', '=' or line breaks that would split the path; the
    // edition's name follows as the last segment.
    String link = "https://news.example.com/producer/editions/" + Base64.encodeToString(
        family.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
        + "/tech-review";
    device.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
        .addCategory(Intent.CATEGORY_BROWSABLE));
    Activity home = Screen.waitFor(device, "Five quiet keyboards tested");
    device.screenshot("target/home-link.png");

    assertEquals(CurrentsHomeActivity.class, home.getClass());
    Screen.withText(home, "Tech Review");
  }

  @Test
  public void singleEditionStartOpensHomeOnItsEdition() throws Exception {
    Device device = new Device().withAccount("single@example.com");
    Screen.launchSynced(device);
    device.pressHome();

    // The start activity is named by class name, with the current top activity giving the package.
    device.start(new Intent().setClassName(device.top(), SingleEditionStartActivity.class.getName()));
    Activity home = Screen.waitFor(device, "Harbor reopens after storm repairs");
    device.screenshot("target/home-single.png");

    assertEquals(CurrentsHomeActivity.class, home.getClass());
    Screen.withText(home, "Daily Courier");
  }
}
