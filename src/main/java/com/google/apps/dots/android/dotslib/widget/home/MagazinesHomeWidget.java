/*
 * Holds three sub-views, for titles, issues and the carousel, in one RelativeLayout, plus overlays
 * for the empty and all-archived states. viewState selects which sub-view is shown. On the first
 * attach it creates one MagazinesHomeAppList and gives it to all three sub-views, then registers
 * it for updates. Detach and pause unregister the list, and resume registers it again. Every
 * change to the list runs update, which shows or hides the overlays and refreshes the action bar.
 * Switching views fades the new view in and schedules a delayed pass that hides the others.
 * Thumbnail transforms are static, built on first use and then shared.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.widget.Restorable;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeAppList.AppListListener;

import java.util.List;

/**
 * A Composite view that shows the Magazines Home. It contains multiple types of sub-views, namely
 * the magazine Title List, Issue List, and Carousel presentations.
 */
public class MagazinesHomeWidget extends RelativeLayout implements Restorable {

  public static final String DISPLAYED_APP_FAMILY = "magazinesHomeWidget_DisplayedAppFamily";
  public static final String DEFAULT_POSITION = "magazinesHomeWidget_DefaultPosition";
  public static final String DISPLAYED_APP = "magazinesHomeWidget_DisplayedApp";
  public static final String DISPLAYED_VIEW = "magazinesHomeWidget_DisplayedView";
  /**
   * Length of the fade. The fallback visibility pass runs at five times this value, 500 ms.
   */
  private static final int FADE_TRANSITION_MILLIS = 100;

  /**
   * switchVisibilityTo maps 3 to the carousel, 2 to the issues view and any other value, including
   * VIEW_NONE, to the titles view.
   */
  public static final int VIEW_NONE = 0;
  public static final int VIEW_TITLES = 1;
  public static final int VIEW_ISSUES = 2;
  public static final int VIEW_CAROUSEL = 3;

  public static final float THUMB_TRANSFORM_SCALE = 0.7f;
  /**
   * Null until getThumbTransform first runs, and reused after that.
   */
  public static Transform thumbTransform = null;
  public static final float SMALL_THUMB_TRANSFORM_SCALE = 0.3f;
  public static Transform smallThumbTransform = null;

  private final LayoutInflater layoutInflater;
  // Points to the current sub-view being shown.
  private int viewState = VIEW_CAROUSEL;

  private final MagazinesHomeTitlesView titlesView;
  private final MagazinesHomeIssuesView issuesView;
  private final MagazinesHomeCarouselView carouselView;
  private final View emptyView; // The view when no user-generated content has ever been obtained.
  private final View allArchivedView; // The view when there are local issues, but all are archived.
  private final Handler handler;
  private final DelayedRunnable setViewVisibilitiesRunnable;
  private MagazinesHomeActivity magazinesHomeActivity = null;

  private boolean paused = false;

  private MagazinesHomeAppList appList;
  private Account currentAccount;  // The account at the time of pause().

  /**
   * On the first call, takes the default transform scaled by 0.7 and rebuilds it with performance
   * and purgeable set. Later calls return the cached result.
   */
  public static Transform getThumbTransform() {
    if (thumbTransform == null) {
      thumbTransform = DotsDepend.util().getScaledDefaultTransform(THUMB_TRANSFORM_SCALE);
      thumbTransform = new Transform.Builder(thumbTransform).performance(true).purgeable(true)
          .build();
    }
    return thumbTransform;
  }

  /**
   * Same as getThumbTransform, but with a scale of 0.3 and its own cache.
   */
  public static Transform getSmallThumbTransform() {
    if (smallThumbTransform == null) {
      smallThumbTransform = DotsDepend.util().getScaledDefaultTransform(SMALL_THUMB_TRANSFORM_SCALE);
      smallThumbTransform = new Transform.Builder(smallThumbTransform).performance(true)
          .purgeable(true).build();
    }
    return smallThumbTransform;
  }

  public MagazinesHomeWidget(Context context) {
    this(context, null, 0);
  }

  public MagazinesHomeWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    layoutInflater = LayoutInflater.from(context);
    // Inflated with attach set to true, so the children join this layout directly. The overlays
    // are inflated after it and so come later in child order.
    layoutInflater.inflate(R.layout.magazines_home_widget, this, true);

    // Add the "Empty"/"All Archived" view as overlaying the main view.
    layoutInflater.inflate(R.layout.magazines_home_empty_widget, this, true);
    layoutInflater.inflate(R.layout.magazines_home_all_archived_widget, this, true);
    emptyView = findViewById(R.id.home_empty);
    emptyView.setVisibility(View.GONE);
    allArchivedView = findViewById(R.id.home_all_archived);
    allArchivedView.setVisibility(View.GONE);

    // The layout resources must contain these ids with these view types, or the casts fail while
    // the widget is being built.
    titlesView = (MagazinesHomeTitlesView) findViewById(R.id.home_titles);
    issuesView = (MagazinesHomeIssuesView) findViewById(R.id.home_issues);
    carouselView = (MagazinesHomeCarouselView) findViewById(R.id.home_carousel);

    if (context instanceof Activity) {
      // Required only because the MagazinesHomeCarouselView sets itself up as a ContextMenu.
      ((Activity) context).registerForContextMenu(carouselView);
      if (context instanceof MagazinesHomeActivity) {
        magazinesHomeActivity = (MagazinesHomeActivity) context;
      }
    }

    handler = new Handler();

    // Used when fading between views, to make sure relevant sub-views are eventually set anyway.
    setViewVisibilitiesRunnable = new DelayedRunnable(handler, new Runnable() {
      @Override
      public void run() {
        setViewVisibilityForState();
      }
    });
  }

  /**
   * The first attach creates the list. MagazinesHomeTitlesView.setAppList accepts only one list, so
   * later attaches of the same widget reuse it.
   */
  @Override
  protected void onAttachedToWindow() {
    if (appList == null) {
      // getHandler is valid here because the view is already attached. The list is created once
      // and kept across detach and reattach.
      appList = new MagazinesHomeAppList(getContext(), getHandler());
      titlesView.setAppList(appList);
      issuesView.setAppList(appList);
      carouselView.setAppList(appList);
      appList.addListener(new AppListListener() {
        @Override
        public void onChange() {
          update();
        }
      });
    }

    // Runs on every attach, even when the list already existed, so the overlays match the current
    // entries.
    update();  // To show/hide the "Empty" view.
    registerForUpdates();
  }

  /**
   * Should be called when the list of applications in the home screen may have changed.
   * Shows or hides the "Empty" and "All Archived" views.
   */
  public void update() {
    // appList is only created in onAttachedToWindow, so calling this before the first attach
    // throws NullPointerException.
    List<MagazinesHomeAppList.Entry> entries = appList.getEntries();
    // While the list is not initialized, neither overlay is shown, even with zero entries. After
    // it is initialized and empty, hidden entries select the all-archived overlay; otherwise the
    // empty overlay is shown.
    if (appList.isInitialized() && entries.size() == 0) {
      if (appList.hasHiddenEntries()) {
        allArchivedView.setVisibility(View.VISIBLE);
        bringChildToFront(allArchivedView);
      } else {
        emptyView.setVisibility(View.VISIBLE);
        bringChildToFront(emptyView);
      }
    }
    else {
      emptyView.setVisibility(View.GONE);
      allArchivedView.setVisibility(View.GONE);
    }

    // Update the action bar.
    if (magazinesHomeActivity != null) {
      magazinesHomeActivity.updateActionBar();
    }
  }

  public MagazinesHomeAppList getAppList() {
    return appList;
  }

  public MagazinesHomeCarouselView getCarouselView() {
    return carouselView;
  }

  public int getViewState() {
    return viewState;
  }

  private void registerForUpdates() {
    // The null check turns pause, resume or detach before the first attach into no-ops.
    if (appList != null) {
      appList.register();
      // Registration is followed by an immediate update, so changes missed while unregistered are
      // picked up.
      appList.update();
    }
  }

  private void unregisterForUpdates() {
    if (appList != null) {
      appList.unregister();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    unregisterForUpdates();
  }

  /**
   * Pauses any intensive updates to Magazines Home state.
   */
  public void pause() {
    // The flag turns a repeated pause into a no-op. It also records the account so resume can
    // detect a change.
    if (!paused) {
      paused = true;
      currentAccount = DotsDepend.prefs().getAccount();
      unregisterForUpdates();
    }
  }

  /**
   * Resumes any intensive updates to Magazines Home state.
   */
  public void resume() {
    if (paused) {
      paused = false;
      Account account = DotsDepend.prefs().getAccount();
      // Example: paused as account a, resumed as account b, or with no account: the list is
      // unregistered and then registered again. With the same account name, or no account saved at
      // pause, only the register call runs.
      if (currentAccount != null
          && (account == null || !currentAccount.name.equals(account.name))) {
        unregisterForUpdates();
      }
      registerForUpdates();
    }
  }

  private void setViewVisibilityForState() {
    // Exactly one sub-view ends up visible, unless viewState holds a value outside 1 to 3, in
    // which case all three are hidden.
    titlesView.setVisibility(viewState == VIEW_TITLES ? View.VISIBLE : View.GONE);
    issuesView.setVisibility(viewState == VIEW_ISSUES ? View.VISIBLE : View.GONE);
    carouselView.setVisibility(viewState == VIEW_CAROUSEL ? View.VISIBLE : View.GONE);
  }

  public void switchVisibilityTo(int newViewState) {
    // Switching to the current state does nothing, so no fade is restarted.
    if (newViewState != viewState) {
      boolean shouldTransition = true;
      View newView;
      if (newViewState == VIEW_CAROUSEL) {
        newView = carouselView;
      } else if (newViewState == VIEW_ISSUES) {
        newView = issuesView;
      } else {
        newView = titlesView;
      }

      bringChildToFront(newView);
      newView.setVisibility(View.VISIBLE);

      // The new view was just brought to the front, so any visible overlay is raised above it
      // again to stay on top.
      if (emptyView.getVisibility() == View.VISIBLE) {
        bringChildToFront(emptyView);
      }
      if (allArchivedView.getVisibility() == View.VISIBLE) {
        bringChildToFront(allArchivedView);
      }
      viewState = newViewState;

      if (shouldTransition) {
        // The old view stays visible under the fade-in until the delayed pass, 500 ms later, hides
        // it.
        AnimationUtil.fade(newView, FADE_TRANSITION_MILLIS, AnimationUtil.FADE_IN, null);
        // Make sure the relevant views are visible, even if the animation fails somehow.
        setViewVisibilitiesRunnable.postDelayed(FADE_TRANSITION_MILLIS * 5, 1);
      } else {
        setViewVisibilityForState();
      }
    }
  }

  public String getAppFamilyName() {
    // Returns null unless the issues view is the one selected.
    return viewState == VIEW_ISSUES ? issuesView.getAppFamilyName() : null;
  }

  public void showIssueListForFamily(String appFamilyId) {
    // The family id is set before the switch, so the issues view already shows that family when it
    // fades in.
    issuesView.setAppFamilyId(appFamilyId);
    switchVisibilityTo(VIEW_ISSUES);
  }

  public void showTitleList() {
    switchVisibilityTo(VIEW_TITLES);
  }

  public void showCarousel() {
    switchVisibilityTo(VIEW_CAROUSEL);
  }

  @Override
  public void saveInstanceState(Bundle state) {
    // Only the carousel's state is saved and restored. The selected sub-view is not kept.
    carouselView.saveInstanceState(state);
  }

  @Override
  public void restoreInstanceState(Bundle state) {
    carouselView.restoreInstanceState(state);
  }
}
