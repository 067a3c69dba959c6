/*
 * Picks the activity theme for the Currents app from the device category, whether the action bar
 * overlays content, and whether the status bar should be hidden. The sliding status bar and
 * magazines checks are both turned off.
 */
package com.google.apps.dots.android.currents.util;

import android.content.Context;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;

/**
 * Depends on the inherited getDeviceCategory(); only SMALL_TABLET and NORMAL_TABLET get their own
 * themes, and every other category gets the phone themes.
 */
public class CurrentsAndroidUtil extends AndroidUtil {
  public CurrentsAndroidUtil(Context appContext) {
    super(appContext);
  }

  @Override
  public int getTheme(LocalPreferences localPreferences, boolean hasActionbarOverlay) {
    // return base themes if the status bar is supposed to show...
    boolean fullscreen = !localPreferences.getShouldShowStatusBar() && !useSlidingStatusBar();
    switch (getDeviceCategory()) {
      case SMALL_TABLET:
        // Without an overlay the NoOverlay theme is chosen whatever fullscreen is, so hiding the
        // status bar only matters for overlay themes.
        if (!hasActionbarOverlay) {
          return R.style.SmallTabletDotsActivityTheme_Currents_NoOverlay;
        } else {
          return fullscreen ? R.style.FullscreenSmallTabletDotsActivityTheme_Currents
              : R.style.SmallTabletDotsActivityTheme_Currents;
        }
      case NORMAL_TABLET:
        if (!hasActionbarOverlay) {
          return R.style.NormalTabletDotsActivityTheme_Currents_NoOverlay;
        } else {
          return fullscreen ? R.style.FullscreenNormalTabletDotsActivityTheme_Currents
              : R.style.NormalTabletDotsActivityTheme_Currents;
        }
      default:
        // Default case is also the phone case
        if (!hasActionbarOverlay) {
          return R.style.PhoneDotsActivityTheme_Currents_NoOverlay;
        } else {
          return fullscreen ? R.style.FullscreenPhoneDotsActivityTheme_Currents
              : R.style.PhoneDotsActivityTheme_Currents;
        }
    }
  }

  @Override
  public boolean useSlidingStatusBar() {
    return false;
  }

  @Override
  public boolean isMagazines() {
    return false;
  }
}
