/*
 * Hosts three alternative magazine views (titles grid, issues grid, carousel) plus two overlays
 * for an empty library and an all-archived library, and switches which one is shown. On the first
 * attach to a window it creates one MagazinesHomeAppList and hands it to all three child views. It
 * also listens to that list itself, so every change re-evaluates the overlays. The list is
 * registered for updates on attach and resume and unregistered on detach and pause.
 * switchVisibilityTo fades the chosen view in, then a delayed runnable hides the rest according to
 * viewState.
 */
package com.google.apps.dots.android.app.widget.home;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.app.preference.LocalPreferences;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.AnimationUtil;
import com.google.apps.dots.android.app.util.DelayedRunnable;
import com.google.apps.dots.android.app.widget.Restorable;

import java.util.List;

/**
 * Displays magazine titles (families) in varying layouts. It supports a "titles" grid layout, an
 * "issues" grid layout, or a card carousel.
 */
public class MagazinesHomeWidget extends RelativeLayout implements Restorable {
  /**
   * switchVisibilityTo maps VIEW_CAROUSEL and VIEW_ISSUES to their own views and any other value,
   * VIEW_NONE included, to the titles view. With VIEW_NONE the titles view fades in, but
   * setViewVisibilityForState later hides all three because none matches.
   */
  public static final int VIEW_NONE = 0;
  public static final int VIEW_TITLES = 1;
  public static final int VIEW_ISSUES = 2;
  public static final int VIEW_CAROUSEL = 3;

  public static final String DEFAULT_POSITION = "magazinesHomeWidget_DefaultPosition";
  public static final String DISPLAYED_APP = "magazinesHomeWidget_DisplayedApp";
  public static final String DISPLAYED_APP_FAMILY = "magazinesHomeWidget_DisplayedAppFamily";
  public static final String DISPLAYED_VIEW = "magazinesHomeWidget_DisplayedView";

  private static final int FADE_TRANSITION_MILLIS = 100;

  private final View emptyView;
  private final View allArchivedView;
  private final MagazinesHomeTitlesView titlesView;
  private final MagazinesHomeIssuesView issuesView;
  private final MagazinesHomeCarouselView carouselView;
  /**
   * Starts at VIEW_CAROUSEL, so a first call to showCarousel changes nothing, and visibilities
   * stay as the layout declared them until a real switch happens.
   */
  private int viewState = VIEW_CAROUSEL;
  private final LayoutInflater layoutInflater;
  private LocalPreferences prefs;
  private final Handler handler;
  /**
   * Runs setViewVisibilityForState on this widget's handler; only switchVisibilityTo posts it.
   */
  private final DelayedRunnable setViewVisibilitiesRunnable;

  private void dotsDepend() {
    prefs = DotsDepend.getInstance(LocalPreferences.class);
  }

  private MagazinesHomeAppList appList;
  private MagazinesHomeActivity magazinesHomeActivity = null;
  private boolean paused = false;
  private Account currentAccount;

  public MagazinesHomeWidget(Context context) {
    this(context, null);
  }

  public MagazinesHomeWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dotsDepend();
    layoutInflater = LayoutInflater.from(context);
    // Each inflate attaches its root to this layout. Both overlays start GONE and are shown only
    // by update.
    layoutInflater.inflate(R.layout.magazines_home_widget, this, true);
    layoutInflater.inflate(R.layout.magazines_home_empty_widget, this, true);
    layoutInflater.inflate(R.layout.magazines_home_all_archived_widget, this, true);
    emptyView = findViewById(R.id.home_empty);
    emptyView.setVisibility(View.GONE);
    allArchivedView = findViewById(R.id.home_all_archived);
    allArchivedView.setVisibility(View.GONE);
    titlesView = (MagazinesHomeTitlesView) findViewById(R.id.home_titles);

    issuesView = (MagazinesHomeIssuesView) findViewById(R.id.home_issues);
  
    carouselView = (MagazinesHomeCarouselView) findViewById(R.id.home_carousel);
  
    // The carousel gets the activity's context menu on long press. The activity reference is kept
    // only for MagazinesHomeActivity, so update skips the action bar refresh for other hosts.
    if (context instanceof Activity) {
      ((Activity) context).registerForContextMenu(carouselView);
      if (context instanceof MagazinesHomeActivity) {
        magazinesHomeActivity = (MagazinesHomeActivity) context;
      }
    }
    handler = new Handler();
    setViewVisibilitiesRunnable = new DelayedRunnable(handler,
        new Runnable() {
          @Override
          public void run() {
            setViewVisibilityForState();
          }
        });
  }

  /**
   * Built on the first call and cached in this static field, so every later caller shares one
   * instance. It is the default transform scaled to 0.3 with the performance flag set.
   */
  public static Transform smallThumbTransform = null;

  public static final float SMALL_THUMB_TRANSFORM_SCALE = 0.3f;

  public static Transform getSmallThumbTransform() {
    if (smallThumbTransform == null) {
      AndroidUtil androidUtil = DotsDepend.getInstance(AndroidUtil.class);
      smallThumbTransform = androidUtil.getScaledDefaultTransform(SMALL_THUMB_TRANSFORM_SCALE);

      // Change the transform to a lighter weight one since these bitmaps won't be displayed
      // full size.
      smallThumbTransform = new Transform.Builder(smallThumbTransform).performance(true).build();
    }
    return smallThumbTransform;
  };

  @Override
  protected void onAttachedToWindow() {
    // Created here rather than in the constructor because getHandler returns a handler only once
    // the view is attached. A later attach reuses it, since the titles view accepts only one app
    // list.
    if (appList == null) {
      appList = new MagazinesHomeAppList(getContext(), getHandler());

      titlesView.setAppList(appList);

      issuesView.setAppList(appList);

      carouselView.setAppList(appList);

      appList.addListener(new MagazinesHomeAppList.AppListListener() {
        @Override
        public void onChange() {
          update();
        }
      });
    }
    // Runs on every attach, not just the first, so the overlays match the list before
    // registerForUpdates triggers a fresh update of it.
    update();
    registerForUpdates();
  }

  /**
   * An overlay appears only once the list is initialized and has no visible entries, so a list
   * that is still loading shows neither. For example, zero entries with hidden entries shows the
   * all-archived view, and zero entries without hidden entries shows the empty view. Any entries
   * at all hide both overlays.
   */
  public void update() {
    List<MagazinesHomeAppList.Entry> appEntries = appList.getEntries();
    if (appList.isInitialized() && appEntries.size() == 0) {
      if (appList.hasHiddenEntries()) {
        allArchivedView.setVisibility(View.VISIBLE);
        bringChildToFront(allArchivedView);
      } else {
        emptyView.setVisibility(View.VISIBLE);
        bringChildToFront(emptyView);
      }
    } else {
      emptyView.setVisibility(View.GONE);
      allArchivedView.setVisibility(View.GONE);
    }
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

  /**
   * appList is null until the first attach, so a resume before that does nothing. register comes
   * before update so the refresh result reaches the registered listeners.
   */
  private void registerForUpdates() {
    if (appList != null) {
      appList.register();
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
   * The paused flag makes repeated pause or resume calls no-ops. The account is captured here so
   * resume can detect a change.
   */
  public void pause() {
    if (!paused) {
      paused = true;
      currentAccount = prefs.getAccount();
      unregisterForUpdates();
    }
  }

  /**
   * If the saved account was non-null and the current one is missing or has a different name, the
   * list is unregistered first and then registered again. Otherwise it is only registered again.
   */
  public void resume() {
    if (paused) {
      paused = false;
      Account account = prefs.getAccount();
      if (currentAccount != null
          && (account == null || !currentAccount.name.equals(account.name))) {
        unregisterForUpdates();
      }
      registerForUpdates();
    }
  }

  /**
   * Leaves visible only the child matching viewState; for VIEW_NONE all three become GONE.
   */
  private void setViewVisibilityForState() {
    titlesView.setVisibility(viewState == VIEW_TITLES ? VISIBLE : GONE);

    issuesView.setVisibility(viewState == VIEW_ISSUES ? VISIBLE : GONE);

    carouselView.setVisibility(viewState == VIEW_CAROUSEL ? VISIBLE : GONE);
  }
  /**
   * Sets the view state to viewState, fading in the new view and hiding the others afterwards.
   */
  public void switchVisibilityTo(int newViewState) {
    // Example switching from carousel to issues: the issues view is brought to the front and made
    // visible. Any visible overlay is brought in front of it again. The issues view fades in over
    // 100 ms, and about 500 ms later the runnable hides the carousel and titles views.
    if (newViewState != viewState) {
      boolean shouldTransition = true;

      View newView;
      switch (newViewState) {

      case VIEW_CAROUSEL:
        newView = carouselView;
        break;

      case VIEW_ISSUES:
        newView = issuesView;
        break;

      default:
        newView = titlesView;
      }

      // Bring the new view in first, then fade it in.
      bringChildToFront(newView);
      newView.setVisibility(VISIBLE);
      // But make sure empty view is always in front.
      if (emptyView.getVisibility() == VISIBLE) {
        bringChildToFront(emptyView);
      }
      if (allArchivedView.getVisibility() == VISIBLE) {
        bringChildToFront(allArchivedView);
      }

      // Must be set before the runnable fires, because setViewVisibilityForState reads viewState
      // to decide what stays visible.
      viewState = newViewState;

      if (shouldTransition) {
        AnimationUtil.fade(newView, FADE_TRANSITION_MILLIS, 0, null);
        // Wait a bit before hiding the old view.
        setViewVisibilitiesRunnable.postDelayed(5 * FADE_TRANSITION_MILLIS, 1);
      } else {
        // Just set the new view state.
        setViewVisibilityForState();
      }
    }
  }

  /**
   * Returns the currently displayed app family name. Note that this is only non-null if we're
   * currently browsing issues (in which case we need to display a title).
   */
  public String getAppFamilyName() {
    // Outside the issues state this returns null even if the issues view still holds a family.
    return (viewState == VIEW_ISSUES) ? issuesView.getAppFamilyName() : null;
  }

  /**
   * Show issues for given app family id.
   */
  public void showIssueListForFamily(String appFamilyId) {
    // The family is set before switching, so the issues view has content as it fades in. When the
    // widget is already in VIEW_ISSUES, the switch is a no-op but the family still changes.
    issuesView.setAppFamilyId(appFamilyId);
    switchVisibilityTo(VIEW_ISSUES);
  }

  /**
   * Show title list.
   */
  public void showTitleList() {
    switchVisibilityTo(VIEW_TITLES);
  }

  /**
   * Show carousel.
   */
  public void showCarousel() {
    switchVisibilityTo(VIEW_CAROUSEL);
  }

  @Override
  public void saveInstanceState(Bundle outState) {
    // Only the carousel's state goes into the bundle; viewState is not saved here.
    carouselView.saveInstanceState(outState);
  }

  @Override
  public void restoreInstanceState(Bundle savedInstanceState) {
    carouselView.restoreInstanceState(savedInstanceState);
  }
}
