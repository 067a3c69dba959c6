/*
 * Shows home-screen stories in a horizontal pager and keeps two states in step: a desired state
 * that callers ask for, and the current state the pager has actually reached.
 * updateEditionCollection or setDesiredState stores the desired state, and updateViewState jumps
 * to the matching page, or shows the loading view while no page matches. Page selections and
 * section events from the active page view then build the current state. That state clears the
 * desired state once the two are equal and is reported to the host activity. During drags between
 * different apps, the page listener slides a drop shadow and translates nearby page views, and the
 * fake-drag methods let the host animate the pager part way off the current page.
 */
package com.google.apps.dots.android.currents.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.DotsViewPager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.fragment.DotsFragment;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.AudioControlBar;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.android.dotslib.widget.LoadingView;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import java.util.List;

public class CurrentsHomeStoryFragment extends DotsFragment implements
    com.google.apps.dots.android.currents.home.CurrentsHomePageViewBase.EventHandler {

  private static final Logd LOGD = Logd.get(CurrentsHomeStoryFragment.class);
  private DotsViewPager pager;
  private LoadingView loadingView;
  private CurrentsHomeStoryPagerAdapter pagerAdapter;
  /**
   * Target still to be reached; set back to null once the current state equals it.
   */
  private CurrentsHomeState desiredState;
  /**
   * Last state actually reached; stays null until the first page selection.
   */
  private CurrentsHomeState currentState;
  private View pagerDropShadow;
  /**
   * The single page view currently active and using this fragment as its event handler.
   */
  private com.google.apps.dots.android.currents.home.CurrentsHomePageViewBase<?> lastPageView;
  private EventHandler eventHandler;
  private AudioControlBar audioControlBar;
  /**
   * Pager scroll X when the current fake drag began; fakeDragTo measures all movement from here.
   */
  private int fakeDragStartX;

  public static interface EventHandler {
    public void onStoryPageViewed(CurrentsHomeState newState);
  }

  /**
   * Milliseconds (5 seconds) before the audio bar hides itself.
   */
  private static final long AUDIO_AUTO_HIDE_DURATION = 5000;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.currents_home_story_fragment, null);
    pager = (DotsViewPager) rootView.findViewById(R.id.pager);
    pagerDropShadow = rootView.findViewById(R.id.pager_drop_shadow);
    loadingView = (LoadingView) rootView.findViewById(R.id.loading);

    audioControlBar = (AudioControlBar) rootView.findViewById(R.id.audio_control_bar);
    audioControlBar.setAutoHideDuration(AUDIO_AUTO_HIDE_DURATION);

    loadingView.disableActionBarToggle();
    loadingView.hideMessage();

    pagerAdapter = new CurrentsHomeStoryPagerAdapter(getActivity());
    pager.ignoreChildHorizontalScrolling();
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      // Recorded at drag start; onPageScrolled compares against it to tell which way the user is
      // dragging.
      private int currentItemAtDragStart;
      private boolean useTransformationOnLeftDrag;
      private boolean useTransformationOnRightDrag;
      // Three slots, indexed in step with the array from pager.getPageViews().
      private final int[] pageTranslation = new int[3];
      private final boolean[] isFrontPage = new boolean[3];
      private int scrollState = ViewPager.SCROLL_STATE_IDLE;

      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      @Override
      public void onPageScrollStateChanged(int newState) {
        // Remembered so onPageScrolled can tell a finger drag from settling.
        scrollState = newState;
        switch (newState) {
          case ViewPager.SCROLL_STATE_IDLE:
            // On idle, hide the shadow and reset any translation left by the transform so pages
            // sit in their normal places. Translation requires Honeycomb, hence the version check.
            View[] pageViews = pager.getPageViews();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              if (pagerDropShadow.getVisibility() != View.INVISIBLE) {
                pagerDropShadow.setVisibility(View.INVISIBLE);
              }
              for (View pageView : pageViews) {
                if (pageView != null) {
                  if (pageView.getTranslationX() != 0) {
                    pageView.setTranslationX(0);
                  }
                }
              }
            }
            break;
          case ViewPager.SCROLL_STATE_DRAGGING:
            pagerDropShadow.setVisibility(View.INVISIBLE);
            currentItemAtDragStart = pager.getCurrentItem();
            useTransformationOnLeftDrag = useTransformationOnRightDrag = false;

            // A real user drag turns auto-bounce off; fake drags from the animation methods leave
            // it on.
            if (!pager.isFakeDragging() && DotsDepend.prefs().autoBounceIsEnabled()) {
              DotsDepend.prefs().disableAutoBounce();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              // Determine if the next or previous pages belong to the same app
              // as the currently visible page; page transforms are only applied
              // when dragging across to a different app.
              String currentAppId = pagerAdapter.getAppId(currentItemAtDragStart);
              // For example, with pages from apps A, A, B and a drag starting at item 1, the next
              // page is from B, so left-drag effects are on, while the previous page is from A, so
              // right-drag effects are off.
              String nextAppId = pagerAdapter.getAppId(currentItemAtDragStart + 1);
              String prevAppId = pagerAdapter.getAppId(currentItemAtDragStart - 1);
              useTransformationOnLeftDrag = !Objects.equal(currentAppId, nextAppId);
              useTransformationOnRightDrag = !Objects.equal(currentAppId, prevAppId);
            }
            break;
        }
      }

      @Override
      public void onPageSelected(int position) {
        DotsCategory category = pagerAdapter.getCategory(position);
        String appId = pagerAdapter.getAppId(position);
        int appPage = pagerAdapter.getAppPage(position);
        // Reacts only when the app, category or app page changes; section-level changes arrive
        // through onSectionPageViewed instead. The new state has its section fields cleared. The
        // new page view is then activated and asked to report its section, which calls back into
        // onSectionPageViewed.
        if (currentState == null || !Objects.equal(appId, currentState.appId)
            || !Objects.equal(category, currentState.category)
            || appPage != currentState.appPage) {
          int currentPosition = pager.getCurrentItem();
          CurrentsHomeState newState =
              new CurrentsHomeState(category, appId, appPage, null, 0, null);
          newState.appSummary = pagerAdapter.getAppSummary(currentPosition);
          setCurrentState(newState);
          onCurrentPageHasChanged(currentPosition);
          notifyOnSectionPageViewed(currentPosition);
        }
      }

      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      @Override
      public void onPageScrolled(int position, final float positionOffset,
          final int positionOffsetPixels) {
        // This allows pausing of remaining work in slide queues during drag and slide transform
        // actions.
        DotsAsyncTask.pauseQueuesTemporarily();

        // ViewPager reports the left of the two visible pages as position. It equals the
        // drag-start item while the next page comes in from the right, and is smaller while the
        // previous page is revealed.
        boolean isPositiveXGesture = position == currentItemAtDragStart;

        if ((isPositiveXGesture && useTransformationOnLeftDrag)
            || (!isPositiveXGesture && useTransformationOnRightDrag)) {
          // Show the drop shadow.
          if (pagerDropShadow.getVisibility() != View.VISIBLE) {
            pagerDropShadow.setVisibility(View.VISIBLE);
          }

          // Places the shadow at the left edge of the incoming page; for example, a 1000 px pager
          // scrolled 300 px gives an offset of 699.
          int newPagerDropShadowOffset = pager.getWidth() - positionOffsetPixels - 1;
          pagerDropShadow.setTranslationX(newPagerDropShadowOffset);
          // Fade up to max by 1/10th the way across. Fade as we drag left.
          float dropShadowAlpha =
              DotsMathUtil.clamp((newPagerDropShadowOffset * 10.0f) / pager.getWidth(), 0.0f, 1.0f);
          pagerDropShadow.setAlpha(dropShadowAlpha);

          // only do the paging transformation on left drags.
          if (isPositiveXGesture) {
            // Translates up to 3 active page views by half of the remaining
            // drag distance, relative to the pager width. Only left gestures
            // and only X translations are handled.
            for (int i = 0; i < pageTranslation.length; i++) {
              pageTranslation[i] = 0;
              isFrontPage[i] = false;
            }

            View[] pageViews = pager.getPageViews();
            final int width = pager.getWidth();

            // Slot of the incoming page: 1 when the drag started on item 0, otherwise 2.
            int iPastDragStart = currentItemAtDragStart == 0 ? 1 : 2;

            // Minus half the width still to scroll, in integer pixels: 1000 wide with 300 scrolled
            // gives -350, reaching 0 once fully scrolled.
            int offset = -(width - positionOffsetPixels) / 2;
            if (isPositiveXGesture) {
              switch (scrollState) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                  isFrontPage[1] = true;
                  pageTranslation[2] = offset;
                  break;
                case ViewPager.SCROLL_STATE_SETTLING:
                  // While settling, the slot moves back one if the pager has already changed item,
                  // or forward when it started and stayed on item 0. The transform applies only
                  // while some offset remains.
                  if (currentItemAtDragStart != pager.getCurrentItem() && iPastDragStart > 1) {
                    iPastDragStart--;
                  } else if (currentItemAtDragStart == 0 && pager.getCurrentItem() == 0) {
                    iPastDragStart++;
                  }
                  if (positionOffsetPixels > 0) {
                    pageTranslation[iPastDragStart] = offset;
                    isFrontPage[iPastDragStart - 1] = true;
                  }
                  break;
              }
            }
            // Views whose slot was not set get translation 0, which undoes earlier frames.
            for (int i = 0; i < pageTranslation.length; i++) {
              View pageView = pageViews[i];
              if (pageView != null) {
                pageView.setTranslationX(pageTranslation[i]);
                if (isFrontPage[i]) {
                  pageView.bringToFront();
                }
              }
            }
          }
        }
      }
    });
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Each global layout pass pushes the pager's measured size into the adapter, so pages track
    // size changes after layout; the listener is never removed.
    getView().getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        pagerAdapter.setSize(pager.getMeasuredWidth(), pager.getMeasuredHeight());
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with pause in onPause; close in onDestroy runs before the superclass teardown.
    pagerAdapter.resume();
    DotsActivity dotsActivity = (DotsActivity) getActivity();
  }

  @Override
  public void onPause() {
    super.onPause();
    pagerAdapter.pause();
  }

  @Override
  public void onDestroy() {
    pagerAdapter.close();
    super.onDestroy();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The attaching activity must implement EventHandler, or this cast throws ClassCastException.
    eventHandler = (EventHandler) activity;
  }

  public void updateEditionCollection(List<CategoryAndApp> categoryAndApps,
      CurrentsHomeState desiredState) {
    pagerAdapter.updateEditionCollection(categoryAndApps);
    // force=true applies the desired state even when it equals the current one, because findPage
    // may now return a different position for it.
    setDesiredState(desiredState, true);
  }

  public void setDesiredState(CurrentsHomeState desiredState) {
    setDesiredState(desiredState, false);
  }

  private void setDesiredState(CurrentsHomeState desiredState, boolean force) {
    // Without force, a request equal to the current state is ignored. A null request that differs
    // is stored, and updateViewState then does nothing.
    if (!Objects.equal(desiredState, currentState) || force) {
      this.desiredState = desiredState;
      LOGD.i("setDesiredState: %s", desiredState);
      updateViewState();
    }
  }

  private void setCurrentState(CurrentsHomeState newState) {
    if (!Objects.equal(newState, currentState)) {
      currentState = newState;
      LOGD.i("setCurrentState: %s", currentState);
      // Clearing on arrival keeps later updateViewState calls from moving the pager again.
      if (Objects.equal(currentState, desiredState)) {
        desiredState = null;
        LOGD.i("Clearing desired state");
      }
    }
  }

  public DotsShared.ApplicationDesign getCurrentAppDesign() {
    return pagerAdapter.getAppDesign(pager.getCurrentItem());
  }

  public String getCurrentPageTitle() {
    return pagerAdapter.getPageTitle(pager.getCurrentItem());
  }

  public IconId getCurrentPageIconId() {
    return pagerAdapter.getPageIconId(pager.getCurrentItem());
  }

  private void updateViewState() {
    if (desiredState != null) {
      int page = pagerAdapter.findPage(desiredState.category, desiredState.appId);
      LOGD.i("Going to page: %d of %d for %s", page, pagerAdapter.getCount(), desiredState);
      // -1 means no page for this category and app exists yet, so the pager is hidden behind the
      // loading view. desiredState stays set until a later update finds the page.
      if (page == -1) {
        loadingView.setVisibility(View.VISIBLE);
        pager.setVisibility(View.INVISIBLE);
      } else {
        loadingView.setVisibility(View.INVISIBLE);
        pager.setVisibility(View.VISIBLE);
        boolean mayNeedCurrentSectionPageViewedEvent = false;
        if (pager.getCurrentItem() != page) {
          // Jumps without animation and switches the active page view explicitly.
          pager.setCurrentItem(page, false);
          onCurrentPageHasChanged(page);
          mayNeedCurrentSectionPageViewedEvent = true;
        }
        CurrentsHomePageViewBase<?> pageView = pagerAdapter.getPageView(page);

        // A section target is passed on only when the page view exists; a section event is then
        // requested so the current state picks up the section.
        if (desiredState != null && desiredState.sectionId != null && pageView != null) {
          pageView.setDesiredState(desiredState);
          mayNeedCurrentSectionPageViewedEvent = true;
        }
        if (mayNeedCurrentSectionPageViewedEvent) {
          notifyOnSectionPageViewed(page);
        }
      }
    }
  }

  private void onCurrentPageHasChanged(int page) {
    CurrentsHomePageViewBase<?> pageView = pagerAdapter.getPageView(page);
    // Only the page view at the current position stays active and receives events.
    if (pageView != lastPageView) {
      // The old view is detached first so only the new view sends section events here.
      if (lastPageView != null) {
        lastPageView.setEventHandler(null);
        lastPageView.setActive(false);
      }
      if (pageView != null) {
        pageView.setEventHandler(this);
        pageView.setActive(true);
      }
      lastPageView = pageView;
    }
  }

  private void notifyOnSectionPageViewed(int page) {
    CurrentsHomePageViewBase<?> pageView = pagerAdapter.getPageView(page);
    if (pageView != null) {
      pageView.notifyOnSectionPageViewed();
    }
  }

  @Override
  public void onSectionPageViewed(String sectionId, int sectionPage, String postId) {
    int currentPosition = pager.getCurrentItem();
    CurrentsHomeState newState =
        new CurrentsHomeState(currentState.category, currentState.appId, currentState.appPage,
            sectionId, sectionPage, postId);
    newState.appSummary = pagerAdapter.getAppSummary(currentPosition);
    setCurrentState(newState);

    if (eventHandler != null) {
      LOGD.i("notifyOnStoryPageViewed - %s", currentState.toString());
      eventHandler.onStoryPageViewed(currentState);
    }
  }

  public boolean shouldForceSlidePanel() {
    // True only on the first page.
    return pager.getCurrentItem() == 0;
  }

  /**
   * Fake-drags the pager to the left by scrollFraction times a tenth of its width, treating
   * negative fractions as 0.
   */
  private void fakeDragTo(float scrollFraction) {
    // Negative, so the drag moves content left, toward the next page.
    final float MAX_FAKE_DRAG_DIST = -0.10f;

    float scrollFractionParam = scrollFraction;
    if (scrollFractionParam < 0.0f) {
      scrollFractionParam = 0.0f;
    }
    // Only the difference from where the pager already is gets dragged, so repeating the same
    // fraction does not move further. For example, fraction 0.5 at width 1000 targets -50; if the
    // pager has already scrolled 20 px from its start, end is -20, the drag is -30, and the total
    // comes to 50 px. Fractions above 1 are not clamped.
    float desired = scrollFractionParam * MAX_FAKE_DRAG_DIST * pager.getWidth();
    float end = fakeDragStartX - pager.getScrollX();
    float draged = (desired - end);
    pager.fakeDragBy(draged);
  }

  /**
   * Only call this method from the main thread! It begins a new fake drag sequence for animated
   * scrolling away from the current page.
   */
  public void startScrollFractionAnimation(float scrollFraction) {
    if (pager.beginFakeDrag()) {
      // If beginFakeDrag returns false, nothing moves, and later setScrollFraction calls do
      // nothing because isFakeDragging stays false.
      fakeDragStartX = pager.getScrollX();
      fakeDragTo(scrollFraction);
    }
  }

  /**
   * Moves an ongoing fake drag to the given scroll fraction.
   */
  public void setScrollFraction(float scrollFraction) {
    if (pager.isFakeDragging()) {
      fakeDragTo(scrollFraction);
    }
  }

  /**
   * Ends the fake drag action after we're done faking the drag position.
   */
  public void resetScrollFraction() {
    if (pager.isFakeDragging()) {
      // Without this the pager stays in fake-drag mode.
      pager.endFakeDrag();
    }
  }

  public AudioControlBar getAudioControlBar() {
    return audioControlBar;
  }
}
