/*
 * Shows the media of one field of a post in a full-screen MediaDrawer, then reports the field and
 * offset the user ended on back to the caller. onCreate parses the post from the intent, builds
 * the drawer, and finishes at once if the drawer reports it is redundant. The action bar hides
 * itself after three seconds. hideChromeRunnable is posted on start, cancelled while the action
 * bar menu is open and re-posted when the menu closes; showChromeBar restarts it and hideChromeBar
 * cancels it. finish and onSaveInstanceState both read the drawer's current field and offset.
 */
package com.google.apps.dots.android.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.widget.IconId;
import com.google.apps.dots.android.app.widget.MediaDrawer;
import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;

public class MediaDrawerActivity extends DotsActivity {
  // Hide the action bar after this much time.
  private final static int DELAY_MS_BEFORE_HIDING_CHROME = 3000;

  private MediaDrawer mediaDrawer;
  private String appName;
  private String appIconId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overrideTransitions();
    Intent intent = getIntent();
    // After re-creation the field and offset come from saved state; on first start they come from
    // the intent extras. The post, app name, icon and restriction flag are always read from the
    // intent. A missing offset reads as 0.
    savedInstanceState = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    String fieldId = savedInstanceState.getString("fieldId");
    int offset = savedInstanceState.getInt("offset");
    DotsShared.Post post = parsePost(intent.getByteArrayExtra("post"));
    appName = intent.getExtras().getString("appName");
    appIconId = intent.getExtras().getString("appIconId");
    boolean restrictToSingleField = intent.getExtras().getBoolean(
        "restrictToSingleField");
    // The drawer must exist before the redundancy check, because finish reads its field and
    // offset.
    mediaDrawer = new MediaDrawer(this, post, fieldId, offset, restrictToSingleField);

    if (mediaDrawer.isRedundant()) {
      // This media drawer activity isn't needed.
      finish();
    } else {
      initMediaDrawer();
      setContentView(mediaDrawer);

      // Starts the three-second countdown to hiding the chrome.
      asyncHelper.postDelayed(hideChromeRunnable, DELAY_MS_BEFORE_HIDING_CHROME);

      if (getSupportActionBar() != null) {
        getSupportActionBar().addOnMenuVisibilityListener(
            new ActionBar.OnMenuVisibilityListener() {
              @Override
              public void onMenuVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                  // Don't hide the chrome while the user is using it.
                  asyncHelper.removeCallbacks(hideChromeRunnable);
                } else {
                  asyncHelper.postDelayed(hideChromeRunnable, DELAY_MS_BEFORE_HIDING_CHROME);
                }
              }
            });
      }
    }
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();

    // In magazines the title is blanked and no app icon is set. Otherwise, a null or empty name or
    // icon id leaves the default in place.
    if (AndroidUtil.isMagazinesFromContext(this)) {
      getSupportActionBar().setTitle("");
    } else {
      // Set the application title.
      if (!Strings.isNullOrEmpty(appName)) {
        getSupportActionBar().setTitle(appName);
      }

      // Set the application icon.
      if (!Strings.isNullOrEmpty(appIconId)) {
        setActionBarIcon(new IconId(appIconId));
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("fieldId", mediaDrawer.getFieldId());
    outState.putInt("offset", mediaDrawer.getOffset());
    super.onSaveInstanceState(outState);
  }

  /**
   * When this MediaDrawerActivity goes away, report the current field and offset to the
   * calling activity.
   */
  @Override
  public void finish() {
    Intent intent = new Intent();
    intent.putExtra("fieldId", mediaDrawer.getFieldId());
    intent.putExtra("offset", mediaDrawer.getOffset());
    // The result is sent with RESULT_OK even when onCreate finished because the drawer was
    // redundant.
    setResult(RESULT_OK, intent);
    super.finish();
    // Called after super.finish so that, on pre-Honeycomb devices, the slide animation applies to
    // this close.
    overrideTransitions();
  }

  // Shows home, title and logo, with home as up.
  @Override
  protected int getActionBarDisplayOptions() {
    return com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_HOME
        | com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_TITLE
        | com.actionbarsherlock.app.ActionBar.DISPLAY_USE_LOGO
        | com.actionbarsherlock.app.ActionBar.DISPLAY_HOME_AS_UP;
  }

  @Override
  public void showChromeBar() {
    super.showChromeBar();
    // Removing first keeps at most one hide pending, so each show restarts the full three seconds.
    asyncHelper.removeCallbacks(hideChromeRunnable);
    asyncHelper.postDelayed(hideChromeRunnable, DELAY_MS_BEFORE_HIDING_CHROME);
  }

  @Override
  public void hideChromeBar() {
    super.hideChromeBar();
    asyncHelper.removeCallbacks(hideChromeRunnable);
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    switch(item.getItemId()) {
      case android.R.id.home:
        // Home acts like back, which leads to finish and so returns the field and offset.
        MediaDrawerActivity.this.onBackPressed();
        return true;
      default:
        break;
    }

    // Other items are neither handled here nor passed to the base class.
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    if (mediaDrawer != null) {
      mediaDrawer.onConfigurationChanged(config);
    }
  }

  /**
   * Parse a Post from a byte array.
   */
  private static DotsShared.Post parsePost(byte[] bytes) {
    try {
      return DotsShared.Post.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      // A malformed post payload fails onCreate with an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Hides the chrome bar while the window is active.
   */
  private final Runnable hideChromeRunnable = new Runnable() {
    @Override
    public void run() {
      // Skips hiding while the window is not active.
      if (getWindow().isActive()) {
        hideChromeBar();
      }
    }
  };

  private void initMediaDrawer() {
    // Fill the parent.
    mediaDrawer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void overrideTransitions() {
    // Custom slide transitions are used only below Honeycomb; newer versions keep the default
    // animation.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }
  }
}
