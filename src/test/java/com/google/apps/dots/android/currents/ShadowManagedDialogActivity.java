/*
 * Overrides two managed-dialog calls of Robolectric's activity shadow and sends each through a
 * reflector to the framework's own Activity code. That code keeps the id-to-dialog bookkeeping, so
 * a dialog shown here can later be dismissed by the same id.
 */
package com.google.apps.dots.android.currents;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shows and dismisses an activity's managed dialogs as a device does: showDialog(id) makes the
 * dialog with onCreateDialog(id, args). Robolectric's own shadow calls onCreateDialog(id) alone, so
 * a screen that overrides only the two-argument form gets no dialog, and dismissing it throws.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
  @RealObject private Activity activity;

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    // @Direct runs Activity's real showDialog, which calls onCreateDialog(id, args) for a new id;
    // calling activity.showDialog would come back to this shadow and recurse.
    return reflector(ActivityReflector.class, activity).showDialog(id, args);
  }

  @Implementation
  @Override
  protected void dismissDialog(int id) {
    // Dismisses through the real Activity, which looks the id up in the dialogs its own showDialog
    // recorded, so both calls must go through the real code to agree.
    reflector(ActivityReflector.class, activity).dismissDialog(id);
  }

  /**
   * Only these two methods reach the real code; every other Activity call still goes to
   * ShadowActivity.
   */
  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);
  }
}
