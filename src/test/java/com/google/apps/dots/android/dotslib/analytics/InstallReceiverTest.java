/*
 * Builds a post id nested under a section, application and family, then sends the install-referrer
 * broadcast whose campaign carries the family id and that post id. It then starts the app through
 * a plain home link and checks that the activity on top names the referred post. The main looper
 * is idled between the two steps, so the receiver has handled the referrer before the first
 * launch.
 */
package com.google.apps.dots.android.dotslib.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.google.apps.dots.android.currents.Device;
import com.google.protos.dots.DotsShared.ObjectIdProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store's install broadcast names an edition's post in its referrer; the app's first launch
 * from a link that names no edition then opens that post (ids as the content server stand-in
 * makes them).
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

  @Test
  public void referralPostOpensOnFirstLaunch() {
    Application app = RuntimeEnvironment.getApplication();
    // Each id embeds its parent, so the post id built below carries section, application and
    // family inside its encoded bytes.
    ObjectIdProto family = ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APP_FAMILY)
        .setId("daily-news").build();
    ObjectIdProto application = ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APPLICATION)
        .setParentId(family).setId("daily-news").build();
    ObjectIdProto section = ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.SECTION)
        .setParentId(application).setId("city").build();
    String postId = encode(ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.POST)
        .setParentId(section).setId("budget-vote").build());

    // The campaign is the encoded family id, a dot, then the encoded post id; base64url has no
    // '.', so the dot can only be the separator. The whole query is URI-encoded once, which
    // escapes its '&' and '='.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .setPackage(app.getPackageName())
        .putExtra("referrer", Uri.encode("utm_source=web&utm_campaign=" + encode(family) + "."
            + postId)));
    // Runs the queued broadcast now, so the referrer is stored before the app starts.
    shadowOf(Looper.getMainLooper()).idle();
    Activity top = new Device().withAccount("referred@example.com").start(
        new Intent(Intent.ACTION_VIEW, Uri.parse("currents://open/home"))
            .setPackage(app.getPackageName()));

    // The post opens in its edition, or in a preview while the first full sync still runs.
    assertEquals(postId, top.getIntent().getStringExtra("postId"));
  }

  /**
   * Unpadded, unwrapped base64url of the proto bytes, so the id stays on one line and contains no
   * '+', '/' or '='.
   */
  private static String encode(ObjectIdProto id) {
    return Base64.encodeToString(id.toByteArray(),
        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
}
