/*
 * Pages full-screen through the media of one post field, or sends the user to the video, location
 * or calendar screen when the opened field is of that type. The post arrives as serialized proto
 * bytes. The field id and offset come from saved state, or from the intent extras on first launch.
 * onSaveInstanceState and finish both read the current field and offset back from the MediaDrawer;
 * finish returns them as the activity result. The chrome hides itself after a delay, except while
 * the action bar menu is open.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.android.dotslib.widget.MediaDrawer;
import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;

public class MediaDrawerActivity extends AutohidingChromeDotsActivity {
  private MediaDrawer mediaDrawer;
  private String appName;
  private String appIconId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overrideTransitions();
    Intent intent = getIntent();
    // On first launch the intent extras are used in place of saved state, so fieldId and offset
    // are read from one Bundle in both cases.
    if (savedInstanceState == null) {
      savedInstanceState = getIntent().getExtras();
    }
    String fieldId = savedInstanceState.getString("fieldId");
    int offset = savedInstanceState.getInt("offset");
    // The post always comes from the intent and is not saved with the state. Malformed bytes make
    // parsePost throw, which ends onCreate.
    DotsShared.Post post = parsePost(intent.getByteArrayExtra("post"));
    appName = intent.getExtras().getString("appName");
    appIconId = intent.getExtras().getString("appIconId");
    // Bundle.getBoolean returns false when the key is absent, so the drawer is unrestricted by
    // default.
    boolean restrictToSingleField = intent.getExtras().getBoolean("restrictToSingleField");

    // Check if we're actually supposed to be opening a different type of field
    DotsShared.Item openedItem = ItemUtil.getItem(post, fieldId);
    // A null item, meaning no matching field, falls through to the media drawer.
    if (openedItem != null) {
      switch (openedItem.getType()) {
        case VIDEO:
          // Delegate to the video activity instead and finish this one.
          navigator.showVideo(this, post, openedItem);
          // super.finish is used rather than finish, because mediaDrawer is still null here and
          // this class's finish reads from it.
          super.finish();
          return;
        case LOCATION:
          navigator.showLocation(this, openedItem);
          super.finish();
          return;
        case DATETIME:
          // Below Ice Cream Sandwich, a DATETIME field breaks out of the switch and is shown in
          // the media drawer instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            navigator.showCalendar(this, post, openedItem);
            super.finish();
            return;
          }
          break;
        default:
          // Proceed to show media pager
          break;
      }
    }

    // The drawer must exist before onSaveInstanceState or finish run, since both read fieldId and
    // offset from it.
    mediaDrawer = new MediaDrawer(this, post, fieldId, offset, restrictToSingleField);
    initMediaDrawer();
    setContentView(mediaDrawer);
    hideChromeSoon();
    if (getSupportActionBar() != null) {
      // Keeps the chrome visible while the overflow menu is open, and restarts the hide delay once
      // it closes.
      getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
          if (isVisible) {
            cancelHideChrome();
          } else {
            hideChromeSoon();
          }
        }
      });
    }
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    // Magazines get an empty title. Otherwise the app name and icon are applied only when the
    // extras are non-empty.
    if (DotsDepend.isMagazines()) {
      getSupportActionBar().setTitle("");
    } else {
      if (!Strings.isNullOrEmpty(appName)) {
        getSupportActionBar().setTitle(appName);
      }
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

  @Override
  public void finish() {
    Intent data = new Intent();
    data.putExtra("fieldId", mediaDrawer.getFieldId());
    data.putExtra("offset", mediaDrawer.getOffset());
    // RESULT_OK carries the final fieldId and offset so the caller can sync to where the user
    // stopped. overrideTransitions runs after super.finish so the exit animation applies.
    setResult(RESULT_OK, data);
    super.finish();
    overrideTransitions();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_USE_LOGO;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean eventHandled = false;
    item.getItemId();
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      eventHandled = true;
    }
    // Only the home button is handled; any other item returns false without reaching the
    // superclass.
    return eventHandled;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // mediaDrawer is null when onCreate redirected to another screen before creating it.
    if (mediaDrawer != null) {
      mediaDrawer.onConfigurationChanged(newConfig);
    }
  }

  private static DotsShared.Post parsePost(byte[] bytes) {
    try {
      return DotsShared.Post.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      // The checked parse exception is rethrown unchecked, so bad bytes fail onCreate outright.
      throw new RuntimeException(e);
    }
  }

  private void initMediaDrawer() {
    mediaDrawer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void overrideTransitions() {
    // The slide animation is used only below Honeycomb. It is called both when the activity opens
    // and when it finishes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }
  }
}
