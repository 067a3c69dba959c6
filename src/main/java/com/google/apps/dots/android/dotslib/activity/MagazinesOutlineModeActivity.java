/*
 * Shows one magazine section as a full-screen strip of thumbnails and logs when the user enters
 * and leaves that mode. The appId and sectionId extras select the section. onCreate picks a
 * starting position index, looks the section up in the design cache and passes both to the
 * MagazinesOutlineModeView. onSaveInstanceState stores the view's middle index, so a recreated
 * activity reopens where the user was. onStart and onStop each send a "ui" analytics event. The
 * action bar, options menu and search hooks are overridden so that nothing is shown.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.widget.magazines.MagazinesOutlineModeView;
import com.google.protos.dots.DotsShared;

public class MagazinesOutlineModeActivity extends DotsActivity {
  private MagazinesOutlineModeView magazinesOutlineModeView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideChromeBar();
    final String appId = DotsDepend.getRequiredStringExtra(this, "appId");
    final String sectionId =
        DotsDepend.getRequiredStringExtra(this, "sectionId");
    // -1 marks "no known position". It stays -1 only when neither the saved state nor the intent
    // carries "editionPositionIndex".
    int editionPositionIndex = -1;

    // Saved state wins over the intent extra, so after recreation the user returns to the
    // thumbnail last in the middle, not the one first requested. The containsKey check is needed
    // because onSaveInstanceState leaves the key out when the index is negative.
    if (savedInstanceState != null
        && savedInstanceState.containsKey("editionPositionIndex")) {
      editionPositionIndex = savedInstanceState.getInt("editionPositionIndex");
    } else {
      editionPositionIndex =
          getIntent().getIntExtra("editionPositionIndex", -1);
    }
    final boolean hasLandscape =
        DotsDepend.getRequiredBooleanExtra(this, "hasLandscape");
    final boolean hasPortrait =
        DotsDepend.getRequiredBooleanExtra(this, "hasPortrait");

    configureOrientationPreference(hasLandscape, hasPortrait);
    // The section must be fetched before addThumbnailsView, which takes it together with the
    // chosen index.
    DotsShared.Section section = DotsDepend.appDesignCache().getSection(appId, sectionId);
    setContentView(R.layout.magazines_outline_mode_view);
    // The lookup only works after setContentView has inflated the layout. The field is read again
    // later by onSaveInstanceState.
    magazinesOutlineModeView =
        (MagazinesOutlineModeView) findViewById(R.id.magazines_outline_mode_view);
    magazinesOutlineModeView.addThumbnailsView(appId, section, editionPositionIndex);
  }

  @Override
  protected Drawable getActionBarBackground() {
    return new ColorDrawable(Color.BLACK);
  }

  @Override
  protected int onVisibility() {
    return View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_FULLSCREEN;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // A negative middle index is not saved. On recreation onCreate then falls back to the intent
    // extra, or to -1.
    int index = magazinesOutlineModeView.getMiddleIndex();

    if (index >= 0) {
      outState.putInt("editionPositionIndex", index);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    final String appFamilyId =
        DotsDepend.getRequiredStringExtra(this, "appFamilyId");
    final String appId = DotsDepend.getRequiredStringExtra(this, "appId");
    final String sectionId =
        DotsDepend.getRequiredStringExtra(this, "sectionId");
    // The provider only builds the event when get() is called. appId and sectionId are final
    // locals so the anonymous class can capture them.
    track(appFamilyId, new AnalyticsEventBuilder.AnalyticsEventProvider() {
      @Override
      public DotsShared.AnalyticsEvent get() {
        return AnalyticsEventBuilder.getBasicAnalyticsEvent(appId, sectionId, null)
            .setCategory("ui")
            .setAction("enteroutlinemode").build();
      }
    });
  }

  @Override
  protected void onStop() {
    super.onStop();
    final String appFamilyId =
        DotsDepend.getRequiredStringExtra(this, "appFamilyId");
    final String appId = DotsDepend.getRequiredStringExtra(this, "appId");
    final String sectionId =
        DotsDepend.getRequiredStringExtra(this, "sectionId");
    // Pairs with the "enteroutlinemode" event sent from onStart, using the same appFamilyId, appId
    // and sectionId extras.
    track(appFamilyId, new AnalyticsEventBuilder.AnalyticsEventProvider() {
      @Override
      public DotsShared.AnalyticsEvent get() {
        return AnalyticsEventBuilder.getBasicAnalyticsEvent(appId, sectionId, null)
            .setCategory("ui")
            .setAction("exitoutlinemode").build();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  @SuppressLint("NewApi")
  protected void onResumeAdjustStatusBar() {
    // Runs on every resume. On API 11 and above it reapplies the same three fullscreen flags that
    // onVisibility returns.
    getSupportActionBar().hide();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false keeps the options menu from being displayed.
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Reports every item as handled without acting on it, so nothing reaches the superclass.
    return true;
  }

  @Override
  protected void setUpActionBar() {
    // No action bar in outline mode
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false refuses the search request.
    return false;
  }
}
