package com.google.apps.dots.android.app.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.currents.home.CurrentsHomeState;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.protos.dots.DotsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The single-edition start screen on a signed-in, synced device. */
@RunWith(RobolectricTestRunner.class)
public class SingleEditionStartActivityTest {

  @Test
  public void opensItsEdition() {
    Device device = new Device().withAccount("reader@example.com");
    device.launch();
    Application app = RuntimeEnvironment.getApplication();

    // The edition's contents open in home, at that edition.
    Activity top = device.start(new Intent().setClass(app, SingleEditionStartActivity.class));
    assertEquals(CurrentsHomeActivity.class, top.getClass());
    CurrentsHomeState state = top.getIntent().getParcelableExtra("state");
    assertEquals(app.getString(R.string.custom_app_family_id),
        ObjectId.findIdOfType(state.appId, DotsShared.ObjectIdProto.Type.APP_FAMILY));
  }
}
