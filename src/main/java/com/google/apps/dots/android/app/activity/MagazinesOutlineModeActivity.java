/*
 * Shows a section's posts as a full-screen grid of thumbnails with no action bar, options menu or
 * search. onCreate reads the app and section ids from the launching intent and builds a
 * SectionPostEntryAdapter over the cached section. It hands the adapter, and the position to start
 * at, to MagazinesOutlineModeView. The position survives re-creation because onSaveInstanceState
 * stores the view's middle index. onStart and onStop log entering and leaving outline mode, and
 * onDestroy closes the adapter that onCreate opened.
 */
package com.google.apps.dots.android.app.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.apps.dots.android.app.edition.SectionPostEntryAdapter;
import com.google.apps.dots.android.app.widget.magazines.MagazinesOutlineModeView;
import com.google.common.base.Suppliers;
import com.google.protos.dots.DotsShared;

public class MagazinesOutlineModeActivity extends DotsActivity {
  private MagazinesOutlineModeView magazinesOutlineModeView;
  private SectionPostEntryAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Hide the chrome right away.
    hideChromeBar();

    String appId = DotsDepend.getRequiredStringExtra(this, "appId");
    String sectionId = DotsDepend.getRequiredStringExtra(this, "sectionId");
    // A saved position wins over the intent's, so a re-created activity reopens where the grid
    // was. With neither present, the view gets -1.
    int editionPositionIndex = -1;
    if (savedInstanceState != null && savedInstanceState.containsKey(
        "editionPositionIndex")) {
      editionPositionIndex = savedInstanceState.getInt("editionPositionIndex");
    } else {
      editionPositionIndex = getIntent().getIntExtra("editionPositionIndex", -1);
    }

    DotsShared.Section section = ApplicationDesignCache.getSingleton().getSection(appId, sectionId);
    // The section is looked up once here and wrapped in a supplier that always returns that same
    // object.
    adapter = new SectionPostEntryAdapter(MagazinesOutlineModeActivity.this,
        Suppliers.ofInstance(section), false);

    setContentView(R.layout.magazines_outline_mode_view);
    magazinesOutlineModeView = (MagazinesOutlineModeView) findViewById(
        R.id.magazines_outline_mode_view);
    // The layout must be set before findViewById, or the lookup would return null.
    magazinesOutlineModeView.addThumbnailsView(appId, adapter, editionPositionIndex);
  }

  /**
   * Returning false keeps the options menu from being shown at all.
   */
  @Override
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    return false;
  }

  /**
   * Every item selection is reported as handled, so none reaches the base class.
   */
  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    return true;
  }

  @Override
  public boolean onSearchRequested() {
    // Suppress searching from this view.
    return false;
  }

  @Override
  protected void setUpActionBar() {
    // No action bar in outline mode.
  }

  @Override
  protected Drawable getActionBarBackground() {
    return new ColorDrawable(Color.BLACK);
  }

  @Override
  protected int onVisibility() {
    // Hides the status bar and lays the content out behind it, with stable layout so the content
    // does not shift when the bars change.
    return View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // A negative middle index is not saved. onCreate then falls back to the intent's
    // editionPositionIndex extra, or -1.
    int middleEntryIndex = magazinesOutlineModeView.getMiddleIndex();
    if (middleEntryIndex >= 0) {
      outState.putInt("editionPositionIndex", middleEntryIndex);
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    final String appFamilyId =
        DotsDepend.getRequiredStringExtra(MagazinesOutlineModeActivity.this,
            "appFamilyId");
    final String appId = DotsDepend.getRequiredStringExtra(MagazinesOutlineModeActivity.this,
        "appId");
    final String sectionId = DotsDepend.getRequiredStringExtra(
        MagazinesOutlineModeActivity.this, "sectionId");
    // Each time the activity becomes visible, an "enteroutlinemode" event under category "ui" is
    // tracked for the app family. onStop pairs it with an "exitoutlinemode" event for the same app
    // and section.
    track(appFamilyId, new AnalyticsEventBuilder.AnalyticsEventProvider() {
      @Override
      public DotsShared.AnalyticsEvent get() {
        return AnalyticsEventBuilder.getBasicAnalyticsEvent(appId, sectionId, null)
            .setCategory("ui").setAction("enteroutlinemode").build();
      }
    });
  }

  @Override
  protected void onStop() {
    super.onStop();
    final String appFamilyId =
        DotsDepend.getRequiredStringExtra(MagazinesOutlineModeActivity.this,
            "appFamilyId");
    final String appId = DotsDepend.getRequiredStringExtra(MagazinesOutlineModeActivity.this,
        "appId");
    final String sectionId = DotsDepend.getRequiredStringExtra(
        MagazinesOutlineModeActivity.this, "sectionId");
    track(appFamilyId, new AnalyticsEventBuilder.AnalyticsEventProvider() {
      @Override
      public DotsShared.AnalyticsEvent get() {
        return AnalyticsEventBuilder.getBasicAnalyticsEvent(appId, sectionId, null)
            .setCategory("ui").setAction("exitoutlinemode").build();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // This runs on every resume, not only in onCreate, so returning to the activity puts the
    // window back into fullscreen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  }

  @Override
  protected void onDestroy() {
    // Closes the adapter built in onCreate before the base class tears down.
    adapter.close();
    super.onDestroy();
  }

  @Override
  protected void onResumeAdjustStatusBar() {
    // Only devices that use the sliding status bar hide the chrome. The repeat after 500 ms checks
    // the same condition again when it runs.
    if (util.useSlidingStatusBar()) {
      hideChromeBar();
    }
    // Hide the chrome once more after a short delay.
    asyncHelper.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (util.useSlidingStatusBar()) {
          hideChromeBar();
        }
      }
    }, 500);
  }

}
