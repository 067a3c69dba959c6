package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.content.ApplicationDesignCache;
import com.google.protos.dots.DotsShared;

/**
 * Bottom chrome bar with lights on.
 */
public class ChromeBarLightsOn extends ChromeBarBase {

  // Only set if a scrubber is displayed.
  private HorizontalListView scrubberView;
  private Scrubber scrubber;
  private OnTouchListener thumbnailScrubberOnTouchListener;
  private boolean shouldShowFullContent;

  private boolean hasMagazineOutlineMode;

  public ChromeBarLightsOn(Context context) {
    this(context, null, 0);
  }

  public ChromeBarLightsOn(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChromeBarLightsOn(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setShouldShowFullContent(boolean shouldShowFullContent){
    this.shouldShowFullContent = shouldShowFullContent;
    progressDots.setFillProgress(shouldShowFullContent);
  }

  public boolean shouldShowFullContent(){
    return shouldShowFullContent;
  }

  /**
   * Does nothing unless a scrubber is currently shown.
   */
  public void scrollThumbnailScrubberTo(int scrollTo){
    if (scrubberView!= null && scrubber != null) {
      scrubberView.getWrappedListView().smoothScrollToPosition(scrollTo);
    }
  }

  private View addScrubber(DotsActivity dotsActivity, String appId, String sectionId) {
    // Any previous scrubber is removed first, so iconBar holds at most one scrubber view.
    removeScrubber();

    addScrubberView();

    scrubber = new Scrubber(appId, sectionId, iconBar, dotsActivity);
    scrubber.getView(0, null, scrubberView);
    scrubberView.setAdapter(scrubber);
    scrubberView.getWrappedListView().setOnItemClickListener(scrubber);

    iconBar.requestLayout();
    iconBar.postInvalidate();
    return scrubberView;
  }

  /**
   * Sets an OnTouchListener that can handle an item click. This should be set before create/update
   * ThumbnailScrubberView.
   */
  public void setScrubberViewOnTouchListener(OnTouchListener listener) {
    thumbnailScrubberOnTouchListener = listener;
  }

  private void addScrubberView() {
    RelativeLayout.LayoutParams braeLayoutParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    scrubberView = new HorizontalListView(context);
    scrubberView.getWrappedListView().setOnTouchListener(thumbnailScrubberOnTouchListener);
    // Bottom padding equal to the action bar height.
    scrubberView.setPadding(0, 0, 0,
        getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_default_height));
    // Index 0 puts the scrubber first among iconBar's children, so it is drawn beneath the other
    // icons.
    iconBar.addView(scrubberView, 0, braeLayoutParams);
  }


  /**
   * Removes the scrubber view from the chrome bar. Only needs to be called if the caller doesn't
   * want to call {@link #updateScrubberView(String, String)}.
   */
  public void removeScrubber() {
    if (scrubber != null) {
      // The scrubber field is kept after collapsing, but scrollThumbnailScrubberTo also checks
      // scrubberView, so scrolling stops.
      scrubber.collapse();
    }
    if (scrubberView != null) {
      iconBar.removeView(scrubberView);
      scrubberView = null;
    }
  }

  public boolean hasScrubberView() {
    return scrubberView != null;
  }

  /**
   * Returns true if the current view has magazine outline mode (FOLIO chrome style).
   */
  public boolean getHasMagazineOutlineMode() {
     return hasMagazineOutlineMode;
  }

  /**
   * Attempts to re-add a thumbnail scrubber for appId and sectionId. If a thumbnail scrubber does
   * not need to be shown, the current one is removed. Returns true when a thumbnail scrubber is
   * added or false if it is not.
   */
  public boolean updateScrubberView(String appId, String sectionId) {
    // Reset on each call. It stays false when either id is null or no form is found.
    hasMagazineOutlineMode = false;
    boolean isScrubbingSupported = false;
    if (appId != null && sectionId != null) {
      DotsShared.Form form = ApplicationDesignCache.getSingleton().getFormForSection(appId,
          sectionId);
      if (form != null) {
        DotsShared.DisplayTemplate.Template.ChromeStyle chromeStyle = form.getPostTemplate()
            .getMainTemplate().getChromeStyle();
        hasMagazineOutlineMode = (chromeStyle ==
            DotsShared.DisplayTemplate.Template.ChromeStyle.FOLIO);
        if (chromeStyle == DotsShared.DisplayTemplate.Template.ChromeStyle.SCRUBBER) {
          isScrubbingSupported = true;
          // The view's context must be a DotsActivity here, or the cast throws.
          addScrubber((DotsActivity) getContext(), appId, sectionId);
        }
      }
    }
    if (!isScrubbingSupported) {
      removeScrubber();
    }
    return isScrubbingSupported;
  }

  @Override
  public void onDetachedFromWindow() {
    removeScrubber();
    super.onDetachedFromWindow();
  }

  @Override
  protected int getIconResource(Icon icon) {
    // Lights-on drawable for each icon.
    return icon.lightsOnIconResId;
  }
}
