/*
 * First-run tutorial that pages through five drawables in a PagedWidgetList, with progress dots
 * tracking the page shown. Completion clears the showTutorial preference, relaunches the start
 * activity with this intent and finishes. Non-English locales go straight to completion without
 * building any views. The close button and a tap, not a drag, on the last image both complete the
 * tutorial. The current page is saved into the instance state under START_POSITION and handed back
 * to reloadViews when the activity is recreated.
 */
package com.google.apps.dots.android.app.activity;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.apps.dots.android.dotslib.widget.ProgressDots;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Activity to display the tutorial the first time the app is started
 */
public class TutorialActivity extends DotsActivity {

  private PagedWidgetList imageList;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When this branch runs, imageList stays null, which is why onSaveInstanceState checks it
    // before reading a position.
    if (!util.isEnglishLocale()) {
      onTutorialComplete();
    } else {
    // Make sure the orientation is portrait on a phone
      setContentView(R.layout.tutorial);
      if (!util.getDeviceCategory().isTablet()) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      final List<Drawable> images = Lists.newArrayListWithExpectedSize(5);
      images.add(getResources().getDrawable(R.drawable.tutorial_1));
      images.add(getResources().getDrawable(R.drawable.tutorial_2));
      images.add(getResources().getDrawable(R.drawable.tutorial_3));
      images.add(getResources().getDrawable(R.drawable.tutorial_4));
      images.add(getResources().getDrawable(R.drawable.tutorial_5));

      // Shared by the last page's touch listener, which uses it to tell a tap apart from a scroll.
      final MotionHelper motionHelper = new MotionHelper(this);
      // Used instead of an onClick handler on the last image so that scrolling will not trigger the
      // tutorial close event.

      new Scroller(this);
      final ProgressDots progressDots = (ProgressDots) findViewById(R.id.tutorial_progress_dots);
      progressDots.setPageCount(images.size());
      imageList = (PagedWidgetList) findViewById(R.id.tutorialImages);
      ImageView tutorialClose = (ImageView) findViewById(R.id.tutorialClose);
      tutorialClose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onTutorialComplete();
        }
      });
      // Only the first image is measured, and the list takes its intrinsic size. Each page view is
      // then laid out at WRAP_CONTENT inside a list of that size.
      imageList.getLayoutParams().width = images.get(0).getIntrinsicWidth();
      imageList.getLayoutParams().height = images.get(0).getIntrinsicHeight();
      imageList.setDelegate(new PagedWidgetList.PagedWidgetListDelegate() {

        @Override
        public int getViewCount(int group) {
          return images.size();
        }

        @Override
        public int getGroupCount() {
          return 1;
        }

        @Override
        public View getView(int group, int position, PagedWidgetList.LayoutContext lm) {
          ImageView view = new DotsImageView(TutorialActivity.this);
          view.setImageDrawable(images.get(position));

          // Only the last page gets the touch listener. With five images, that is position 4.
          if (position == getViewCount(group) - 1) {
            view.setOnTouchListener(new View.OnTouchListener() {
              // Reset on every ACTION_DOWN, so a drag in one gesture does not block a tap in the
              // next one.
              private boolean isScrolling = false;

              @Override
              public boolean onTouch(View v, MotionEvent ev) {
                motionHelper.onStartTouchEvent(ev);

                switch (ev.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                    isScrolling = false;
                    break;

                  case MotionEvent.ACTION_MOVE:
                    if (motionHelper.getDidScrollX(ev) || motionHelper.getDidScrollY(ev)) {
                      isScrolling = true;
                    }
                    break;

                  case MotionEvent.ACTION_UP:
                    if (!isScrolling) {
                      // Completes only when no move in this gesture counted as a horizontal or
                      // vertical scroll.
                      onTutorialComplete();
                    }
                    isScrolling = false;
                    break;
                }

                motionHelper.onEndTouchEvent(ev);
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still receives it.
                return false;
              }
            });
          }

          view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
          return view;
        }

        @Override
        public void subpageDidChange(int group, int subpage, boolean isLast) {
        }

        @Override
        public void didShowView(int group, int position) {
          // Keeps the dots in step with whichever page the list reports as shown, including pages
          // reached by swiping.
          progressDots.setPageNumber(position);
        }
      });

      int currentPosition = 0;

      // Restore previous position
      if (savedInstanceState != null) {
        // Falls back to page 0 when the bundle has no saved position.
        currentPosition = savedInstanceState.getInt(START_POSITION, 0);
      }

      imageList.reloadViews(0, currentPosition);
    }
  }

  @Override
  protected int onVisibility() {
    return SHOW_STATUS_BAR_AND_ACTION_BAR_WITH_CONTENT_BELOW_STATUS_BAR;
  }

  @Override
  protected void setUpActionBar() {
  }

  private static final String START_POSITION = "TUTORIAL_START_POSITION";

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (imageList != null) {
      // The pair for group 0 is read, and its second element is unboxed as the page index that is
      // later passed to reloadViews.
      int position = (Integer) imageList.getPositionOffset(0).second;
      savedInstanceState.putInt(START_POSITION, position);
    }
  }

  private void onTutorialComplete() {
    prefs.setBoolean("showTutorial", false);
    // The start activity is launched with this activity's intent before finish(), so whatever that
    // intent carries reaches the next screen.
    navigator.showStartActivity(this, getIntent());
    finish();
  }
}
